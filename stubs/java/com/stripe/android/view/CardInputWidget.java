package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

import java.util.Calendar;

/**
 * Stand-in for the Stripe SDK's card entry row (card payments are billing): a horizontal row of three
 * EditTexts, card number (hint "Card number"), expiry (hint "MM/YY") and CVC (hint "CVC"), children 0 to 2.
 * getCard() gives a Card only when all three are complete and valid: a Luhn-valid number of its brand's
 * length (15 for American Express, else 16), an expiry month not past, a CVC of 3 or 4 digits. The listener
 * hears which field takes focus ("card_number", "expiry_date", "cvc") and each field becoming complete.
 */
public class CardInputWidget extends LinearLayout
{
	public interface CardInputListener
	{
		void onFocusChange(String focusField);

		void onCardComplete();

		void onExpirationComplete();

		void onCvcComplete();
	}

	private final EditText numberField;
	private final EditText expiryField;
	private final EditText cvcField;
	private CardInputListener listener;

	public CardInputWidget(Context context)
	{
		this(context, null);
	}

	public CardInputWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		numberField = addField(context, "Card number", "card_number", InputType.TYPE_CLASS_NUMBER, 3f);
		expiryField = addField(context, "MM/YY", "expiry_date", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 1f);
		cvcField = addField(context, "CVC", "cvc", InputType.TYPE_CLASS_NUMBER, 1f);
	}

	public void setCardInputListener(CardInputListener listener)
	{
		this.listener = listener;
	}

	/** The card entered, or null while any field is incomplete or invalid. */
	public Card getCard()
	{
		String number = digits(numberField);
		int[] expiry = expiry();
		String cvc = digits(cvcField);
		if (!numberComplete(number) || expiry == null || !cvcComplete(cvc))
		{
			return null;
		}
		return new Card(number, expiry[0], expiry[1], cvc);
	}

	private EditText addField(Context context, String hint, final String fieldName, int inputType, float weight)
	{
		final EditText field = new EditText(context);
		field.setHint(hint);
		field.setSingleLine(true);
		field.setInputType(inputType);
		field.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (hasFocus && listener != null)
				{
					listener.onFocusChange(fieldName);
				}
			}
		});
		field.addTextChangedListener(new TextWatcher()
		{
			private boolean wasComplete;

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after)
			{
				wasComplete = isComplete(field);
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable text)
			{
				if (!wasComplete && isComplete(field) && listener != null)
				{
					if (field == numberField)
					{
						listener.onCardComplete();
					}
					else if (field == expiryField)
					{
						listener.onExpirationComplete();
					}
					else
					{
						listener.onCvcComplete();
					}
				}
			}
		});
		addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
		return field;
	}

	private boolean isComplete(EditText field)
	{
		if (field == numberField)
		{
			return numberComplete(digits(numberField));
		}
		if (field == expiryField)
		{
			return expiry() != null;
		}
		return cvcComplete(digits(cvcField));
	}

	private static String digits(EditText field)
	{
		return field.getText().toString().replaceAll("[\\s-]", "");
	}

	private static boolean numberComplete(String number)
	{
		if (!number.matches("\\d+"))
		{
			return false;
		}
		int length = "American Express".equals(new Card(number, null, null, null).getBrand()) ? 15 : 16;
		return number.length() == length && luhnValid(number);
	}

	private static boolean luhnValid(String number)
	{
		int sum = 0;
		boolean doubled = false;
		for (int i = number.length() - 1; i >= 0; i--)
		{
			int digit = number.charAt(i) - '0';
			if (doubled)
			{
				digit *= 2;
				if (digit > 9)
				{
					digit -= 9;
				}
			}
			sum += digit;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}

	/** {month, four-digit year} from "MM/YY" or "MMYY" when valid and not past, else null. */
	private int[] expiry()
	{
		String text = expiryField.getText().toString().replaceAll("[\\s/]", "");
		if (!text.matches("\\d{4}"))
		{
			return null;
		}
		int month = Integer.parseInt(text.substring(0, 2));
		int year = 2000 + Integer.parseInt(text.substring(2));
		Calendar now = Calendar.getInstance();
		int thisYear = now.get(Calendar.YEAR);
		int thisMonth = now.get(Calendar.MONTH) + 1;
		if (month < 1 || month > 12 || year < thisYear || (year == thisYear && month < thisMonth))
		{
			return null;
		}
		return new int[] {month, year};
	}

	private static boolean cvcComplete(String cvc)
	{
		return cvc.matches("\\d{3,4}");
	}
}
