// Stand-in for Android-PickerView's item interface (com.contrarywind.interfaces), which no registry
// serves. An item implementing it gives the text the options picker shows for it.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
