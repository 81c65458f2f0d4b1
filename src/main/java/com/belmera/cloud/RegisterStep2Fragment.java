/*
 * Shows year, month and day pickers for a Persian-calendar birth date and hands the choice back to
 * RegisterStep1Fragment. setupPickers fills the three NumberPickers with defaults and keeps the
 * day range in line with the chosen month. Confirm formats the values into a Bundle, publishes it
 * on the parent FragmentManager under "datePickerResult", the key RegisterStep1Fragment listens
 * on, and pops the back stack; back pops without a result. Separately, onPause copies the national
 * ID from the step1 fragment's view into registrationData as "temp_national_id", and both buttons
 * write that stored value back into the field before popping.
 */
package com.belmera.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RegisterStep2Fragment extends Fragment {
    private NumberPicker yearPicker, monthPicker, dayPicker;
    private HomePhoneLoginActivity hostActivity;
    private Button confirmButton, backButton;

    /**
     * Index i is monthPicker's value for month i + 1, so value 10 is the eleventh month; the day
     * limits in setupPickers use the same indexes.
     */
    private final List<String> MONTHS = Arrays.asList(
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    );

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_step2, container, false);
        hostActivity = (HomePhoneLoginActivity) getActivity();
        if (hostActivity == null) return view;

        yearPicker = view.findViewById(R.id.yearPicker);
        monthPicker = view.findViewById(R.id.monthPicker);
        dayPicker = view.findViewById(R.id.dayPicker);
        confirmButton = view.findViewById(R.id.confirmButton);
        backButton = view.findViewById(R.id.backButton);

        setupPickers();

        confirmButton.setOnClickListener(v -> {
            // The picker value is an index into its displayed strings, not a year: index 24 gives
            // "1378", since setupPickers lists 1402 minus the index.
            String selectedYear = yearPicker.getDisplayedValues()[yearPicker.getValue()];
            String monthName = MONTHS.get(monthPicker.getValue());
            // Month value 10 becomes "11" and day 9 becomes "09", giving "1378 / 11 / 09".
            // Locale.US keeps the ASCII digits of the year whatever the device's locale.
            String selectedMonth = String.format(Locale.US, "%02d", monthPicker.getValue() + 1);
            // Day values are the days themselves, starting at 1, so unlike the month no offset is
            // added.
            String selectedDay = String.format(Locale.US, "%02d", dayPicker.getValue());
            String selectedDate = selectedYear + " / " + selectedMonth + " / " + selectedDay;

            // ساخت Bundle نتیجه
            Bundle resultBundle = new Bundle();
            resultBundle.putString("fullDate", selectedDate);
            resultBundle.putString("year", selectedYear);
            resultBundle.putString("month", selectedMonth);
            resultBundle.putString("day", selectedDay);

            // The parent FragmentManager holds this result until RegisterStep1Fragment's listener
            // for the same key is started, so it is published before popping.
            getParentFragmentManager().setFragmentResult("datePickerResult", resultBundle);

            // بازگشت به RegisterStep1Fragment با popBackStack
            Fragment previousFragment = getParentFragmentManager().findFragmentByTag("step1");
            // Acts only when the fragment tagged "step1" is a RegisterStep1Fragment whose view
            // still exists.
            if (previousFragment instanceof RegisterStep1Fragment) {
                // فقط کد ملی را بازیابی کن (بقیه داده ها از FragmentResult می آیند)
                String tempNationalId = hostActivity.registrationData.getString("temp_national_id", "");
                if (previousFragment.getView() != null) {
                    EditText nationalIdInput = previousFragment.getView().findViewById(R.id.national_id_input);
                    if (nationalIdInput != null) {
                        nationalIdInput.setText(tempNationalId);
                    }
                }
            }

            // popBackStack is asynchronous; it schedules the return to the previous back-stack
            // entry.
            getParentFragmentManager().popBackStack();
        });

        // No result is published here, so RegisterStep1Fragment keeps whatever date it already
        // had.
        backButton.setOnClickListener(v -> {
            // بازگشت بدون تغییر
            Fragment previousFragment = getParentFragmentManager().findFragmentByTag("step1");
            if (previousFragment instanceof RegisterStep1Fragment) {
                String tempNationalId = hostActivity.registrationData.getString("temp_national_id", "");
                if (previousFragment.getView() != null) {
                    EditText nationalIdInput = previousFragment.getView().findViewById(R.id.national_id_input);
                    if (nationalIdInput != null) {
                        nationalIdInput.setText(tempNationalId);
                    }
                }
            }
            getParentFragmentManager().popBackStack();
        });

        return view;
    }

    @Override
    public void onPause() {
        // Runs whenever this fragment pauses, including during its own popBackStack, and reads the
        // step1 field only while that fragment's view is alive.
        super.onPause();
        // قبل از دریافت نتیجه، کد ملی را ذخیره کن
        Fragment previousFragment = getParentFragmentManager().findFragmentByTag("step1");
        if (previousFragment instanceof RegisterStep1Fragment) {
            if (previousFragment.getView() != null) {
                EditText nationalIdInput = previousFragment.getView().findViewById(R.id.national_id_input);
                if (nationalIdInput != null) {
                    String currentNationalId = nationalIdInput.getText().toString();
                    hostActivity.registrationData.putString("temp_national_id", currentNationalId);
                }
            }
        }
    }
    private void setupPickers() {
        // Year Picker
        List<String> years = new ArrayList<>();
        // Builds 100 years, newest first: index 0 is "1402" and index 99 is "1303".
        for (int i = 0; i < 100; i++) {
            years.add(String.valueOf(1402 - i));
        }
        // A range of 0 to size − 1 makes every picker value a valid index into the displayed
        // strings.
        yearPicker.setMinValue(0);
        yearPicker.setMaxValue(years.size() - 1);
        yearPicker.setDisplayedValues(years.toArray(new String[0]));
        yearPicker.setValue(24); // 1378

        // Month Picker
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(MONTHS.size() - 1);
        monthPicker.setDisplayedValues(MONTHS.toArray(new String[0]));
        monthPicker.setValue(10); // بهمن

        // Day Picker
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(30); // the preset eleventh month's days: the listener below runs on user changes only
        dayPicker.setValue(9);

        // منطق تنظیم روز برای ماه‌های مختلف
        monthPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Indexes 0–5 get 31 days, 6–10 get 30 and 11 gets 29; NumberPicker lowers a current
            // day above the new maximum, so day 31 becomes 29 after switching to index 11.
            if (newVal <= 5) { // 6 ماه اول
                dayPicker.setMaxValue(31);
            } else if (newVal <= 10) { // تا ماه 11
                dayPicker.setMaxValue(30);
            } else { // اسفند
                dayPicker.setMaxValue(29);
            }
        });
    }
}
