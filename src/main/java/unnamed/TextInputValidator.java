package unnamed;

import android.util.Patterns;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A simple text input validator that also provides helper text and error text
 */
public final class TextInputValidator extends ValidatorBase
{
	public final int validationMode;

	/**
	 * E-mail validator with its error and helper text
	 *
	 * @param til A text input layout -- input field that has a helper text
	 */
	public TextInputValidator(TextInputLayout til)
	{
		// Mode 0 selects e-mail validation; the messages are set after the delegating constructor
		// runs.
		this(til, 0);

		errorMessage = til.getResources().getString(StringResources.reson_bad_email);
		helperMessage = til.getResources().getString(StringResources.data_hint_email);
	}

	/**
	 * Constructor that takes validation mode parameters
	 *
	 * @param til A text input layout -- input field that has a helper text
	 * @param validationMode 0 for e-mail, 1 for no validation, any other value for not-empty check
	 */
	public TextInputValidator(TextInputLayout til, int validationMode)
	{
		super(til);

		this.validationMode = validationMode;
	}

	@Override
	public final boolean validate(CharSequence text)
	{
		switch (validationMode)
		{
			case 0 :
				// e-mail validation
				return Patterns.EMAIL_ADDRESS.matcher(text).matches();

			case 1 :
				// There is no validation -> OK
				return true;

			default :
				// text field not empty check
				return !(text == null || text.length() <= 0);
		}
	}
}
