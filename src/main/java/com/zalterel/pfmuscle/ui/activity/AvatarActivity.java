/*
 * Shows the user's avatar and lets them replace it. The current photo URL comes from the
 * application's cached register response. The menu button opens an AvatarDialog whose camera or
 * album choice starts PictureSelector with cropping and compression on. The picked image returns
 * through onActivityResult and its compressed file is uploaded. The URL from the upload response
 * is then sent with the stored token to change the avatar, and on success the cached photo and the
 * shown image are updated.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.response.EmptyResponse;
import com.zalterel.pfmuscle.network.response.FileUploadResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.SlidrBaseActivity;
import com.zalterel.pfmuscle.util.GlideApp;
import com.zalterel.pfmuscle.view.AvatarDialog;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class AvatarActivity extends SlidrBaseActivity implements View.OnClickListener {

    private ImageView avataractivity_layout_back, avataractivity_layout_avatar, avataractivity_layout_more;
    /**
     * Rebuilt on each tap of the menu button, and every callback dismisses it before any picker
     * opens.
     */
    private AvatarDialog avatarDialog = null;
    // The running upload or avatar change; the second starts when the first ends.
    private Disposable requestDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avataractivity_layout);
        initView();
    }

    private void initView() {
        avataractivity_layout_back = findViewById(R.id.avataractivity_layout_back);
        avataractivity_layout_avatar = findViewById(R.id.avataractivity_layout_avatar);
        avataractivity_layout_more = findViewById(R.id.avataractivity_layout_more);
        avataractivity_layout_more.setOnClickListener(this);
        avataractivity_layout_back.setOnClickListener(this);
        String accountImage = PFMuscleApplication.getInstance().getRegisterResponse().getPhoto();
        // Loads the cached URL into a circle, showing the default avatar while loading and when
        // the load fails.
        GlideApp.with(AvatarActivity.this).load(accountImage).placeholder(R.mipmap.avatar_default).error(R.mipmap.avatar_default).circleCrop().into(avataractivity_layout_avatar);
    }


    @Override
    public void onClick(View v) {
        // Back finishes the screen, and the menu button is the only way to start a change.
        switch (v.getId()) {
            case R.id.avataractivity_layout_back:
                finish();
                break;
            case R.id.avataractivity_layout_more:
                avatarDialog = new AvatarDialog(AvatarActivity.this, new AvatarDialog.AvatarCallback() {
                    @Override
                    public void onPhoto() {
                        avatarDialog.dismiss();
                        //拍照
                        takePhoto();
                    }

                    @Override
                    public void onCancel() {
                        avatarDialog.dismiss();
                    }

                    @Override
                    public void onAlbum() {
                        avatarDialog.dismiss();
                        //相册
                        selectPhoto();
                    }
                });
                avatarDialog.show();
                break;
        }
    }


    /**
     * 相册选择图片
     */
    private void selectPhoto() {
        // Opens the gallery for one image, with no camera tile and with cropping and compression
        // on. The result comes back to onActivityResult under CHOOSE_REQUEST.
        PictureSelector.create(AvatarActivity.this)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .imageSpanCount(4)
                .isCamera(false)
                .enableCrop(true)
                .showCropFrame(false)
                .showCropGrid(false)
                .circleDimmedLayer(false)
                .imageFormat(PictureMimeType.JPEG)
                .isZoomAnim(true)
                .sizeMultiplier(0.5f)
                .compress(true)
                .minimumCompressSize(100)
                .synOrAsy(true)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // Uses the same options as selectPhoto but starts from the camera. Because both share the
        // CHOOSE_REQUEST code, onActivityResult handles both sources the same way.
        PictureSelector.create(AvatarActivity.this)
                .openCamera(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .imageSpanCount(4)
                .enableCrop(true)
                .showCropFrame(false)
                .showCropGrid(false)
                .circleDimmedLayer(false)
                .isCamera(false)
                .imageFormat(PictureMimeType.JPEG)
                .isZoomAnim(true)
                .sizeMultiplier(0.5f)
                .compress(true)
                .minimumCompressSize(100)
                .synOrAsy(true)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    //图片文件
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Cancelled or failed picks, and results for other request codes, are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                // 结果回调
                List<LocalMedia> images = PictureSelector.obtainMultipleResult(data);

                List<String> list = new ArrayList<>();
                for (LocalMedia l : images) {
                    list.add(l.getCompressPath());
                }
                if (images != null && images.size() > 0) {
                    // Only the first item's compressed file is uploaded, matching the picker's
                    // limit of one image.
                    uploadFile(images.get(0).getCompressPath());
                }
            }
        }


    }

    private void uploadFile(String filePath) {

        // 创建 RequestBody，用于封装构建RequestBody
        File file = new File(filePath);
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

        // MultipartBody.Part  和后端约定好Key，这里的partName是用image
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);

        // handleResult is applied before the schedulers. An upload error is shown, and no avatar
        // change is attempted.
        requestDisposable = NetWorkManager.getRequest().fileUpload(body).compose(ResponseTransformer.handleResult()).compose(SchedulerProvider
                .getInstance().applySchedulers()).subscribe(new Consumer<FileUploadResponse>() {
            @Override
            public void accept(FileUploadResponse fileUploadResponse) throws Exception {
                // A successful upload chains straight into the avatar change with the returned
                // URL, and requestDisposable is then reassigned to that second request.
                modifyAvatar(fileUploadResponse.getUrl());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // An ApiException carries a message meant for display and is shown in a long
                // toast. Any other error is only printed, so the user sees nothing.
                if (throwable instanceof ApiException) {
                    Toast.makeText(AvatarActivity.this, ((ApiException) throwable).getDisplayMessage(), Toast.LENGTH_LONG).show();
                } else {
                    throwable.printStackTrace();
                }
            }
        });
    }

    /**
     * 更换头像
     */
    private void modifyAvatar(String url) {
        // Sends the stored token with the new URL. A failure is shown, and both the cached photo
        // and the shown image keep their old values.
        requestDisposable = NetWorkManager.getRequest().modifyAvatar(PFMuscleApplication.getInstance().getRegisterResponse().getToken(), url).compose
                (ResponseTransformer.handleResult()).compose(SchedulerProvider.getInstance().applySchedulers()).subscribe(new Consumer<EmptyResponse>() {
            @Override
            public void accept(EmptyResponse emptyResponse) throws Exception {
                // TAG is the one inherited from BaseActivity.
                Log.d(TAG, "accept: 头像修改成功");
                // Updating the cached register response lets later reads of the photo, such as
                // initView on the next visit, see the new URL.
                PFMuscleApplication.getInstance().getRegisterResponse().setPhoto(url);
                // Reloaded with a circle crop only, without the placeholder and error images that
                // initView uses.
                GlideApp.with(AvatarActivity.this).load(url).circleCrop().into(avataractivity_layout_avatar);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (throwable instanceof ApiException) {
                    // Errors are reported as in uploadFile: the display message for an
                    // ApiException and a stack trace otherwise.
                    Toast.makeText(AvatarActivity.this, ((ApiException) throwable).getDisplayMessage(), Toast.LENGTH_LONG).show();
                } else {
                    throwable.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen goes must not reach its views.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
    }
}
