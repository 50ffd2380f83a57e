// Stand-in for com.countrypicker.CountryPickerListener (AndroidCountryPicker).
package com.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code);
}
