package com.zalterel.pfmuscle.network.response;

import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.exception.CustomException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;

/**
 * Unwraps Response: a success emits its data, a failure code becomes ApiException(code, msg), and
 * any other error (network, parsing, HTTP) is turned into an ApiException by CustomException.
 */
public class ResponseTransformer {

    /**
     * The success code of Response.
     */
    private static final int SUCCESS_CODE = 200;

    public static <T> ObservableTransformer<Response<T>, T> handleResult() {
        return new ObservableTransformer<Response<T>, T>() {
            @Override
            public ObservableSource<T> apply(Observable<Response<T>> upstream) {
                return upstream.onErrorResumeNext(new Function<Throwable, ObservableSource<Response<T>>>() {
                    @Override
                    public ObservableSource<Response<T>> apply(Throwable throwable) {
                        return Observable.error(CustomException.handleException(throwable));
                    }
                }).flatMap(new Function<Response<T>, ObservableSource<T>>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public ObservableSource<T> apply(Response<T> response) {
                        if (response.getCode() != SUCCESS_CODE) {
                            return Observable.error(new ApiException(response.getCode(), response.getMsg()));
                        }
                        T data = response.getData();
                        // RxJava 2 cannot emit null: a success without data (the calls that answer
                        // EmptyResponse) emits an empty EmptyResponse so the caller's onNext runs.
                        if (data == null) {
                            data = (T) new EmptyResponse();
                        }
                        return Observable.just(data);
                    }
                });
            }
        };
    }
}
