/*
 * Turns Retrofit response bodies into protobuf-lite messages. responseBodyConverter looks up the
 * target class's static parser() once, when Retrofit asks for a converter. The converter it
 * returns parses each body's byte stream with that parser and closes the body afterwards.
 */
package com.welnemex.util.converters;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads response bodies into protobuf-lite messages through the message class's static parser().
 * Other types are left to the next converter.
 */
public final class ProtoConverterFactory extends Converter.Factory {

    public static ProtoConverterFactory create() {
        return new ProtoConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Parameterized types and non-message classes return null, which makes Retrofit try its
        // next converter factory.
        if (!(type instanceof Class<?>) || !MessageLite.class.isAssignableFrom((Class<?>) type)) {
            return null;
        }
        Parser<?> parser;
        try {
            parser = (Parser<?>) ((Class<?>) type).getMethod("parser").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Found a protobuf message but " + type + " had no parser() method", e);
        }
        // try-with-resources closes the body even when parseFrom throws.
        return body -> {
            try (ResponseBody closing = body) {
                return parser.parseFrom(closing.byteStream());
            }
        };
    }
}
