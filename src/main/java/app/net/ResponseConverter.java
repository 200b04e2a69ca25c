/*
 * Retrofit converters backed by fastjson. The Factory makes one ResponseConverter per declared
 * return type for responses. For requests it supplies a lambda that writes any body object as
 * JSON. Responses are parsed against the full generic Type, so parameterized results keep their
 * type arguments.
 */
package app.net;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads a response body as JSON into the declared result type.
 */
public final class ResponseConverter<T> implements Converter<ResponseBody, T> {
    private final Type type;

    ResponseConverter(Type type) {
        this.type = type;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // The body is closed in the finally block even when reading or parsing throws, so its
        // connection is released. Parse exceptions still reach the caller.
        try {
            return JSON.parseObject(value.string(), type);
        } finally {
            value.close();
        }
    }

    /**
     * JSON in both directions: request bodies are written with fastjson, responses read by
     * ResponseConverter.
     */
    public static final class Factory extends Converter.Factory {
        private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

        public static Factory create() {
            return new Factory();
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            return new ResponseConverter<>(type);
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            // Every request body goes through this lambda whatever its type or annotations, and is
            // sent as UTF-8 JSON.
            return value -> RequestBody.create(JSON.toJSONString(value), JSON_TYPE);
        }
    }
}
