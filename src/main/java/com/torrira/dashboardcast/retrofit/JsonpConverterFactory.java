package com.torrira.dashboardcast.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Strips a JSONP wrapper ("callback( ... );") from a response body and hands the JSON inside to
 * the next converter factory. A body that is not wrapped is handed on unchanged.
 */
public class JsonpConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final Converter<ResponseBody, ?> next = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody body) throws IOException {
                MediaType contentType = body.contentType();
                String text = body.string().trim();
                int open = text.indexOf('(');
                int close = text.lastIndexOf(')');
                if (!text.startsWith("{") && !text.startsWith("[") && open > 0 && close > open) {
                    text = text.substring(open + 1, close);
                }
                return next.convert(ResponseBody.create(contentType, text));
            }
        };
    }
}
