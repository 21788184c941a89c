package com.zalterel.pfmuscle.network.request;

import com.zalterel.pfmuscle.network.response.EmptyResponse;
import com.zalterel.pfmuscle.network.response.FileUploadResponse;
import com.zalterel.pfmuscle.network.response.GuideResponse;
import com.zalterel.pfmuscle.network.response.HasMessageResponse;
import com.zalterel.pfmuscle.network.response.ManualResponse;
import com.zalterel.pfmuscle.network.response.MessageResponse;
import com.zalterel.pfmuscle.network.response.PrecautionsResponse;
import com.zalterel.pfmuscle.network.response.QuestionResponse;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.Response;
import com.zalterel.pfmuscle.network.response.UsageResponse;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiRequest {

    //-----------------------register------------------------------------------------------------------------------------------------------------
    /**
     * @param phone   手机号码
     * @param pwd     密码
     * @param verCode 验证码
     * @return RegisterResponse
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("userAction/register")
    Observable<Response<RegisterResponse>> register(@Field("phone") String phone, @Field("pwd") String pwd, @Field("verCode") String verCode);

    /**
     * @param countryCode 国家代码
     * @param phone 手机号码
     * @param pwd   密码
     * @return RegisterResponse
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("userAction/login")
    Observable<Response<RegisterResponse>> login(@Field("country_code") String countryCode, @Field("phone") String phone, @Field("pwd") String pwd);

    /**
     * @param phone   手机号码
     * @param pwd     新密码
     * @param verCode 验证码
     * @return RegisterResponse
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("userAction/modifyPwd")
    Observable<Response<RegisterResponse>> modifyPwd(@Field("phone") String phone, @Field("pwd") String pwd, @Field("verCode") String verCode);

    /**
     * Sends the editable profile fields as one form. Values are matched by key, not by position,
     * so the parameter order does not need to follow the key order. userName goes out under
     * "user_name", while nickName keeps its camelCase key "nickName". A null argument removes that
     * key from the body entirely, so a caller can omit a field instead of sending it empty.
     * length, weight and birthday are passed as preformatted strings; nothing here converts or
     * checks them. The reply is parsed as RegisterResponse inside Response, the same as login and
     * register.
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("userAction/modifyUserInfo")
    Observable<Response<RegisterResponse>> modifyPersonalInfo(@Header("Authorization") String token,
                                                              @Field("address") String address, @Field("birthday") String birthday, @Field("length") String length,
                                                              @Field("msg_ind") String msgInd, @Field("sex") String sex, @Field("weight") String weight,
                                                              @Field("user_name") String userName, @Field("nickName") String nickName);

    /**
     * @param token Authorization值
     * @param photo 头像地址
     * @return Response<EmptyResponse>
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("userAction/modifyPhoto")
    Observable<Response<EmptyResponse>> modifyAvatar(@Header("Authorization") String token, @Field("photo") String photo);

    /**
     * @param token Authorization值
     * @param token_ 返回参数的token字段
     * @return RegisterResponse
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("userAction/loginByToken")
    Observable<Response<RegisterResponse>> getUserInfo(@Header("Authorization") String token, @Field("token") String token_);

    //===============verify verCode==========================================================================================

    /**
     * @param countryCode 国家代码
     * @param phone 手机号码
     * @param type  验证码类型
     * @return Response<EmptyResponse>
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("vercode/getVerCode")
    Observable<Response<EmptyResponse>> getVerCode(@Field("country_code") String countryCode, @Field("phone") String phone, @Field("type") int type);

    /**
     * @param phone   手机号码
     * @param type    验证码类型
     * @param verCode 验证码
     * @return Response<EmptyResponse>
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("vercode/chackVerCode")
    Observable<Response<EmptyResponse>> checkVerCode(@Field("phone") String phone, @Field("type") int type, @Field("verCode") String verCode);

    //-------user operation---------------------------------------------------------------------------------------------

    /**
     * @param token Authorization
     * @param token_ 当前用户的token
     * @return HasMessageResponse
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("MsgOwenAction/countNotRead")
    Observable<Response<HasMessageResponse>> hasMessages(@Header("Authorization") String token, @Field("token") String token_);

    /**
     * @param file 上传的列表参数
     * @return 返回文件路径
     */
    @Headers("urlName:base")
    @Multipart
    @POST("file/upload")
    Observable<Response<FileUploadResponse>> fileUpload(@Part MultipartBody.Part file);

    /**
     * @param token_       当前用户的token
     * @param content      问题内容
     * @param link_name    提问人姓名
     * @param link_phone   提问人手机号
     * @param photo_path   问题文件地址
     * @param mobile_model 手机型号
     * @param android_version 安卓版本
     * @return 返回空对象
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("FeedbackAction/feedBack")
    Observable<Response<EmptyResponse>> feedBack(@Header("Authorization") String token_, @Field("android_version") String android_version,
                                                 @Field("content") String content,
                                                 @Field("link_name") String link_name, @Field("link_phone") String link_phone,
                                                 @Field("photo_path") String photo_path, @Field("mobile_model") String mobile_model);

    /**
     * @param token_  当前用户的token
     * @param nowPage 要查的第几页
     * @return MessageResponse
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("MsgOwenAction/searchList")
    Observable<Response<MessageResponse>> getMessageList(@Header("Authorization") String token_, @Field("nowPage") String nowPage);

    /**
     * 获取问题数据
     *
     * @return QuestionResponse
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("CommonAction/search")
    Observable<Response<QuestionResponse>> getProblemData(@Header("Authorization") String token_, @Field("nowPage") String nowPage, @Field("p_type") String p_type);

    /** 注意事项数据
     *
     * @param token_ 当前用户的token
     * @param nowPage 要查的第几页
     * @return PrecautionsResponse
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("mattersAction/searchAll")
    Observable<Response<PrecautionsResponse>> getPrecautionsData(@Header("Authorization") String token_, @Field("nowPage") String nowPage, @Field("p_type") String p_type);

    /**使用说明
     *
     * @param token_ 当前用户的token
     * @param nowPage 要查的第几页
     * @return ManualResponse
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("productAction/searchAll")
    Observable<Response<ManualResponse>> getManualData(@Header("Authorization") String token_, @Field("nowPage") String nowPage, @Field("p_type") String p_type);

    /**保存使用的经过数据
     *
     * @param token_ 当前用户的token
     * @param frequency 频率   治疗模式值
     * @param pulse_width 脉宽值
     * @param recipel_id 处方的id
     * @param recipel_name 处方的名称
     * @param relax_time 放松时间
     * @param shrink_time 收缩时长
     * @param train_time 治疗时长
     * @param p_type 产品类型
     * @return Response<EmptyResponse>
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("UseRecordsAction/insertRecipel")
    Observable<Response<EmptyResponse>> inserUsageRecords(@Header("Authorization") String token_, @Field("frequency") String frequency,
                                                          @Field("pulse_width") String pulse_width, @Field("recipel_id") String recipel_id,
                                                          @Field("recipel_name") String recipel_name, @Field("relax_time") String relax_time,
                                                          @Field("shrink_time") String shrink_time, @Field("train_time") String train_time,
                                                          @Field("p_type") String p_type);

    /**使用记录
     *
     * @param token_ 当前用户的token
     * @param nowPage  要查的第几页
     * @param dataTime 要查的年月
     * @param pType 产品类型
     * @return UsageResponse
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("UseRecordsAction/search")
    Observable<Response<UsageResponse>> getUseRecords(@Header("Authorization") String token_, @Field("nowPage") String nowPage, @Field("date") String dataTime, @Field("p_type") String pType);

    /**
     * 快速向导使用说明
     *
     * @param token_ 当前用户的token
     * @param nowPage 要查的第几页
     * @param pType 产品类型
     * @return GuideResponse
     */
    @Headers("urlName:base")
    @FormUrlEncoded
    @POST("productFastAction/searchAll")
    Observable<Response<GuideResponse>> getGuidData(@Header("Authorization") String token_, @Field("nowPage") String nowPage, @Field("p_type") String pType);



}
