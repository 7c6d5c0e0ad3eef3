// Stand-in for nz.bradcampbell.paperparcel.PaperParcelable (PaperParcel 1.x): a Parcelable whose fields are
// written in declaration order and read back through the constructor taking them in that order (the
// primary constructor of a Kotlin data class).
package nz.bradcampbell.paperparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public interface PaperParcelable extends Parcelable {

    @Override
    default int describeContents() {
        return 0;
    }

    @Override
    default void writeToParcel(Parcel dest, int flags) {
        try {
            for (Field field : Creator.fields(getClass())) {
                dest.writeValue(field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    class Creator<T> implements Parcelable.Creator<T> {
        private final Class<T> clazz;

        public Creator(Class<T> clazz) {
            this.clazz = clazz;
        }

        static List<Field> fields(Class<?> clazz) {
            List<Field> fields = new ArrayList<>();
            for (Field field : clazz.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        }

        @Override
        public T createFromParcel(Parcel source) {
            List<Field> fields = fields(clazz);
            Object[] values = new Object[fields.size()];
            Class<?>[] types = new Class<?>[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = source.readValue(clazz.getClassLoader());
                types[i] = fields.get(i).getType();
            }
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor(types);
                constructor.setAccessible(true);
                return constructor.newInstance(values);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(clazz.getName() + " needs a constructor taking its fields in order", e);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public T[] newArray(int size) {
            return (T[]) java.lang.reflect.Array.newInstance(clazz, size);
        }
    }
}
