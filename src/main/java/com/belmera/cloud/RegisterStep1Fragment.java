/*
 * Collects the first registration step (full name, national ID and birth date) and writes it into
 * the host activity's shared registrationData bundle. onCreateView wires the views, fills them
 * from the temp fields and then from registrationData, and registers a listener for the
 * "datePickerResult" fragment result. Tapping the birth-date field saves the typed name and ID,
 * then opens RegisterStep2Fragment, whose confirm button sends the chosen date back through that
 * result. The next button checks the three inputs in order, splits the name and moves on to
 * RegisterStep3Fragment.
 */
package com.belmera.cloud;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class RegisterStep1Fragment extends Fragment {

    /**
     * Set on each onCreateView; every listener below reads and writes the registration data
     * through it.
     */
    private HomePhoneLoginActivity hostActivity;
    private TextView phoneDisplayText;
    private EditText fullNameInput;
    private TextView birthDateInput, statusText;
    private Button nextStepButton, backToLoginButton;
    public EditText nationalIdInput;

    // متغیرهای موقت برای حفظ داده‌های واردشده
    private String tempFullName = "";
    private String tempNationalId = "";
    private String tempBirthDate = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_step1, container, false);
        // The cast throws ClassCastException under any other activity; a null host returns the
        // bare inflated view with no listeners attached.
        hostActivity = (HomePhoneLoginActivity) getActivity();
        if (hostActivity == null) return view;

        phoneDisplayText = view.findViewById(R.id.phone_display_text);
        fullNameInput = view.findViewById(R.id.full_name_input);
        nationalIdInput = view.findViewById(R.id.national_id_input);
        birthDateInput = view.findViewById(R.id.birth_date_input);
        statusText = view.findViewById(R.id.fragment_status_text);
        nextStepButton = view.findViewById(R.id.next_step_button);
        backToLoginButton = view.findViewById(R.id.back_to_login_button);

        // بازیابی داده‌های ذخیره شده
        phoneDisplayText.setText(hostActivity.registrationData.getString("phone", ""));
        statusText.setText("نام کاربری یافت نشد ! ثبت نام کنید");

        // برگرداندن از backstack: داده‌ها را از متغیرهای موقت بازیابی کن
        fullNameInput.setText(tempFullName);
        nationalIdInput.setText(tempNationalId);

        // برای تقویم: ابتدا از متغیرهای موقت چک می‌کنیم، سپس از registrationData
        if (!tempBirthDate.isEmpty()) {
            birthDateInput.setText(tempBirthDate);
        }

        // بازیابی از registrationData
        String savedFullName = hostActivity.registrationData.getString("full_name", "");
        String savedNationalId = hostActivity.registrationData.getString("national_id", "");
        String savedBirthDate = hostActivity.registrationData.getString("birth_date", "");

        // A non-empty value in registrationData overrides the temp value set above; an empty
        // string counts as nothing saved.
        if (!savedFullName.isEmpty()) {
            fullNameInput.setText(savedFullName);
        }
        if (!savedNationalId.isEmpty()) {
            nationalIdInput.setText(savedNationalId);
        }
        if (!savedBirthDate.isEmpty()) {
            birthDateInput.setText(savedBirthDate);
            // Mirrors the stored date into tempBirthDate so both sources agree.
            tempBirthDate = savedBirthDate;
        }

        // Passing this as lifecycle owner ties the listener to the fragment; FragmentManager
        // delivers a result published by RegisterStep2Fragment once this fragment is started
        // again.
        getParentFragmentManager().setFragmentResultListener("datePickerResult", this,
                (requestKey, bundle) -> {
                    // دریافت اطلاعات جدید
                    String selectedDate = bundle.getString("fullDate", "");
                    String selectedYear = bundle.getString("year", "");
                    String selectedMonth = bundle.getString("month", "");
                    String selectedDay = bundle.getString("day", "");

                    // An empty or missing fullDate leaves the shown date and stored birth fields
                    // as they were. For example, "1378 / 11 / 09" is shown whole, while "1378" is
                    // kept as birth_year for RegisterStep3Fragment.
                    if (!selectedDate.isEmpty()) {
                        // ذخیره در متغیر موقت
                        tempBirthDate = selectedDate;
                        birthDateInput.setText(tempBirthDate);

                        // ذخیره در داده‌های ثبت نام
                        hostActivity.registrationData.putString("birth_date", selectedDate);
                        hostActivity.registrationData.putString("birth_year", selectedYear);
                        hostActivity.registrationData.putString("birth_month", selectedMonth);
                        hostActivity.registrationData.putString("birth_day", selectedDay);
                    }
                });
        // The birth date is a TextView that opens the picker instead of taking typed input; name
        // and ID typed so far are captured first so they can be restored when this view is
        // rebuilt.
        birthDateInput.setOnClickListener(v -> {
            // ذخیره داده‌های فعلی در متغیرهای موقت
            tempFullName = fullNameInput.getText().toString();
            tempNationalId = nationalIdInput.getText().toString();
            // registrationData takes them too, as its values override the temp ones on return.
            hostActivity.registrationData.putString("full_name", tempFullName);
            hostActivity.registrationData.putString("national_id", tempNationalId);

            RegisterStep2Fragment step2Fragment = new RegisterStep2Fragment();
            hostActivity.navigateTo(step2Fragment, "step2");
        });

        backToLoginButton.setOnClickListener(v -> hostActivity.showLoginMode());

        // Checks run in the order name, national ID, birth date; the first failure writes its
        // message to statusText and returns before anything is stored.
        nextStepButton.setOnClickListener(v -> {
            String fullName = fullNameInput.getText().toString().trim();
            String nationalId = nationalIdInput.getText().toString().trim();
            String birthDate = birthDateInput.getText().toString().trim();

            if (TextUtils.isEmpty(fullName)) {
                statusText.setText("لطفا نام و نام خانوادگی خود را وارد کنید");
                return;
            } else {
                // بررسی حروف فارسی فقط
                if (!fullName.matches("[\\u0600-\\u06FF\\s]+")) { // regex برای حروف فارسی + فاصله
                    statusText.setText("لطفاً نام و نام خانوادگی را فقط با حروف فارسی وارد کنید");
                    return;
                }
            }

            // Java's \d matches only ASCII 0–9 here, so the trimmed ID must be exactly ten such
            // digits.
            if (!nationalId.matches("^\\d{10}$")) {
                statusText.setText("کد ملی باید ۱۰ رقمی باشد");
                return;
            }

            // This text is set only from the picker result or restored data, so empty means no
            // date was chosen.
            if (birthDate.isEmpty()) {
                statusText.setText("تاریخ تولد را انتخاب کنید");
                return;
            }

            // جدا کردن نام و نام خانوادگی
            String name = fullName;
            String family = "";
            int firstSpaceIndex = fullName.indexOf(" ");
            // The name is trimmed, so a space is never first or last and this test fails only when
            // there is no space. For example, "A B C" gives name "A" and family "B C".
            if (firstSpaceIndex > 0 && firstSpaceIndex < fullName.length() - 1) {
                name = fullName.substring(0, firstSpaceIndex);
                family = fullName.substring(firstSpaceIndex + 1);
            } else {
                // اگر فقط یک کلمه وارد شده، نام خانوادگی یک فاصله می‌شود
                family =" ";
            }

            // ذخیره در رجیستریشن دیتا
            hostActivity.registrationData.putString("name", name);
            hostActivity.registrationData.putString("family", family);
            hostActivity.registrationData.putString("full_name", fullName);
            hostActivity.registrationData.putString("national_id", nationalId);

            // RegisterStep3Fragment builds its displayed statement from the name, family and
            // birth_year stored above.
            hostActivity.navigateTo(new RegisterStep3Fragment(), "step3");
        });

        return view;
    }
}
