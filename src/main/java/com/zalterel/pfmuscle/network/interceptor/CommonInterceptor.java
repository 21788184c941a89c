/*
 * An OkHttp interceptor that adds a language field to POST requests: it derives "1" for a Chinese
 * locale and "2" otherwise, rebuilds form-encoded or multipart bodies with the extra field, and
 * passes every other request through unchanged.
 */
package com.zalterel.pfmuscle.network.interceptor;

import com.zalterel.pfmuscle.PFMuscleApplication;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

public class CommonInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        String language;
        //1 表示中文，2 表示其他语言
        if(PFMuscleApplication.getInstance().getResources().getConfiguration().locale.getLanguage().contains("zh")) {
            language = "1";
        } else {
            language = "2";
        }
        //处理请求
        Request request = chain.request();
        String method = request.method();
        if ("POST".equals(method)) {
            // 针对post请求，如果是FormBody或MultipartBody，重新包装并追加公共参数，否则不需要
            if (request.body() instanceof FormBody) {
                // A new builder is filled with the original fields so that the extra one can be
                // appended; an existing language field is kept, and a second one is added after
                // it.
                FormBody.Builder builder = new FormBody.Builder();
                FormBody body = (FormBody) request.body();
                for (int i = 0; i < body.size(); i++) {
                    // Names and values are copied with addEncoded so that they are not
                    // percent-encoded a second time.
                    builder.addEncoded(body.encodedName(i), body.encodedValue(i));
                }
                // 追加公共参数
                body = builder.addEncoded("language",language).build();
                // newBuilder() keeps the URL and headers, so only the body changes.
                request = request.newBuilder().post(body).build();
            } else if (request.body() instanceof MultipartBody) {
                // A new builder would default to multipart/mixed; uploads are form data.
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                MultipartBody body = (MultipartBody) request.body();
                //原有的参数
                for (int i = 0; i < body.size(); i++) {
                    builder.addPart(body.parts().get(i));
                }
                body = builder
                        //新增的参数
                        .addFormDataPart("language", language)
                        .build();
                request = request.newBuilder().post(body).build();
            }
            // POST bodies of any other type, such as JSON, reach this point unchanged.
            return chain.proceed(request);
        } else { //针对 get 做处理
            // Every method other than POST, not only GET, takes this branch unmodified.
            return chain.proceed(request);
        }
    }

}
