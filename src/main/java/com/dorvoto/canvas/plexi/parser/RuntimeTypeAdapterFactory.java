/*
 * Gson factory for a tree of nodes whose subclass is named in the JSON. For each Gson, create
 * builds one delegate adapter per registered subtype. Read parses the whole object into a tree,
 * picks the delegate by the type field's value, and falls back to the default subtype. Write looks
 * up the delegate by the value's exact class and puts the type field first when it is missing.
 * Register every subtype before Gson first asks for the base type's adapter, since create copies
 * the maps at that point.
 */
package com.dorvoto.canvas.plexi.parser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes a base type whose subclass is named by a field of the JSON object. The field
 * stays in the object on read, so a subclass that declares it gets the name too; on write it is
 * added only when the object does not already carry it. A name that is not registered is read as
 * the default subtype, when one is registered.
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    /**
     * Only this exact raw type is handled; create returns null for anything else, subclasses
     * included, so Gson uses other adapters for them.
     */
    private final Class<?> baseType;
    private final String typeFieldName;
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<>();
    /**
     * Null means that an unknown or missing label fails to read.
     */
    private Class<?> defaultSubtype;

    private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    /**
     * If a label is used twice, reading keeps the later class, while the earlier class still maps
     * to that label for writing.
     */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        return this;
    }

    public RuntimeTypeAdapterFactory<T> registerDefaultSubtype(Class<? extends T> type) {
        defaultSubtype = type;
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        if (type.getRawType() != baseType) {
            return null;
        }

        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory, so each subtype gets Gson's next adapter
            // instead of recursing back here.
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToDelegate.put(entry.getKey(), delegate);
            subtypeToDelegate.put(entry.getValue(), delegate);
        }
        final TypeAdapter<?> defaultDelegate = defaultSubtype == null
                ? null : gson.getDelegateAdapter(this, TypeToken.get(defaultSubtype));
        // Added so that values of the default class can be written; it has no label, so no type
        // field is added on write unless the object already carries one.
        if (defaultDelegate != null) {
            subtypeToDelegate.put(defaultSubtype, defaultDelegate);
        }

        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                JsonElement jsonElement = elementAdapter.read(in);
                JsonElement labelElement = jsonElement.getAsJsonObject().get(typeFieldName);
                // A missing or JSON null field gives a null label, which finds no delegate and
                // falls to the default. For example, {"className":"Group"} reads with Group's
                // delegate when "Group" was registered to it.
                String label = labelElement == null || labelElement.isJsonNull() ? null : labelElement.getAsString();
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) labelToDelegate.get(label);
                if (delegate == null) {
                    delegate = (TypeAdapter<R>) defaultDelegate;
                }
                if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " subtype named " + label);
                }
                // The tree still holds the type field, so a subtype that declares that field is
                // filled from it.
                return delegate.fromJsonTree(jsonElement);
            }

            @Override
            public void write(JsonWriter out, R value) throws IOException {
                // The lookup is by exact class: a subclass of a registered subtype finds no
                // delegate and throws.
                Class<?> srcType = value.getClass();
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(srcType);
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + srcType.getName());
                }
                JsonObject jsonObject = delegate.toJsonTree(value).getAsJsonObject();
                String label = subtypeToLabel.get(srcType);
                if (!jsonObject.has(typeFieldName) && label != null) {
                    // A new object is built so the type field comes first, ahead of the delegate's
                    // fields.
                    JsonObject clone = new JsonObject();
                    clone.add(typeFieldName, new JsonPrimitive(label));
                    for (Map.Entry<String, JsonElement> e : jsonObject.entrySet()) {
                        clone.add(e.getKey(), e.getValue());
                    }
                    jsonObject = clone;
                }
                elementAdapter.write(out, jsonObject);
            }
        }.nullSafe();
    }
}
