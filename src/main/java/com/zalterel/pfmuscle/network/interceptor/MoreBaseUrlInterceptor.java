/*
 * Redirects a request to another host when it carries a "urlName" header: the header is stripped,
 * its first value selects a base URL from the api.base.url system property or a built-in default,
 * the scheme, host and port are swapped in, and for "cool" the path is rewritten as well.
 */
package com.zalterel.pfmuscle.network.interceptor;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class MoreBaseUrlInterceptor implements Interceptor{

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl oldHttpUrl = request.url();
        Request.Builder builder = request.newBuilder();
        // If the header appears more than once, only its first value is used.
        List<String> headerValues = request.headers("urlName");
        if (headerValues != null && headerValues.size() > 0) {
            //如果有这个header，先将配置的header删除，因此header仅用作app和拦截器之间的标识
            builder.removeHeader("urlName");
            //匹配获得新的BaseUrl
            String headerValue = headerValues.get(0);
            HttpUrl newBaseUrl = null;
            // Both names resolve the same property and default, and only these two values assign
            // newBaseUrl.
            if ("base".equals(headerValue)) {
                newBaseUrl = HttpUrl.parse(System.getProperty("api.base.url", "http://203.0.113.10/lscis-api/api/"));
            } else if ("cool".equals(headerValue)) {
                newBaseUrl = HttpUrl.parse(System.getProperty("api.base.url", "http://203.0.113.10/lscis-api/api/"));
            }
            //从request中获取原有的HttpUrl实例 oldHttpUrl
            //重建新的HttpUrl，修改需要修改的url部分
            HttpUrl newFullUrl = oldHttpUrl.newBuilder() //重建新的HttpUrl，需要重新设置的url部分
                    .scheme(newBaseUrl.scheme())    //更换网络协议
                    .host(newBaseUrl.host())        //更换主机名
                    .port(newBaseUrl.port())        //更换端口
                    .build();

            // The rebuilt URL keeps the original path and query, so the configured base path is
            // not applied; for example, /a/b/c becomes /runMatch/b/c and then /runMatch/c, which
            // needs at least two segments.
            if ("cool".equals(headerValue)) {
                newFullUrl = newFullUrl.newBuilder().setPathSegment(0, "runMatch").removePathSegment(1).build();
            }

            //获取处理后的新newRequest
            request = builder
                    .url(newFullUrl)
                    .build();
            return chain.proceed(request);
        } else {
            // Requests without the header are forwarded untouched.
            return chain.proceed(request);
        }
    }

}
