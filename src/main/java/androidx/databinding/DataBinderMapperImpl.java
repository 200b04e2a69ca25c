package androidx.databinding;

/**
 * The app's binder mapper that DataBindingUtil loads (the data binding compiler's output, written
 * here since the build runs no such compiler): the UI kit's mapper and, through it, its
 * dependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.chat.uikit.DataBinderMapperImpl());
    }
}
