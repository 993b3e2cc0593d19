package com.stripe.android.model;

/**
 * Stand-in for the Stripe SDK's card model (card payments are billing, not rebuilt here): the number, expiry
 * and CVC a CardInputWidget stand-in took, with the brand and last four digits the app shows.
 */
public class Card
{
	private final String number;
	private final Integer expMonth;
	private final Integer expYear;
	private final String cvc;

	public Card(String number, Integer expMonth, Integer expYear, String cvc)
	{
		this.number = number;
		this.expMonth = expMonth;
		this.expYear = expYear;
		this.cvc = cvc;
	}

	/** The brand named by the number's leading digits: Visa, MasterCard, American Express, Discover or Unknown. */
	public String getBrand()
	{
		if (number == null || number.isEmpty())
		{
			return "Unknown";
		}
		if (number.startsWith("4"))
		{
			return "Visa";
		}
		if (number.startsWith("34") || number.startsWith("37"))
		{
			return "American Express";
		}
		if (number.startsWith("6011") || number.startsWith("65"))
		{
			return "Discover";
		}
		if (number.length() >= 2)
		{
			int two = Integer.parseInt(number.substring(0, 2));
			int four = number.length() >= 4 ? Integer.parseInt(number.substring(0, 4)) : 0;
			if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720))
			{
				return "MasterCard";
			}
		}
		return "Unknown";
	}

	public String getLast4()
	{
		return number == null || number.length() < 4 ? number : number.substring(number.length() - 4);
	}
}
