// Written by hand in place of the merged mapper the data binding compiler generates, which DataBindingUtil creates
// by this name: it registers the app's mapper (com.lanmetra.thechurchapp.DataBinderMapperImpl), which
// in turn names the base adapters' mapper in collectDependencies.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    /**
     * DataBindingUtil creates this class by name, so its package, name and no-argument constructor
     * must stay as they are.
     */
    DataBinderMapperImpl() {
        addMapper(new com.lanmetra.thechurchapp.DataBinderMapperImpl());
    }
}
