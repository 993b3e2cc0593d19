package com.albetec.SuperWash.utilities;

/**
 * One chosen option of a basket line (see ShoppingCartItem): its title and its price as text.
 */
public class ShoppingCartItemOptionValue
{
	private String title;
	private String price;

	public ShoppingCartItemOptionValue(String title, String price)
	{
		this.title = title;
		this.price = price;
	}

	public String getTitle()
	{
		return title;
	}

	public String getPrice()
	{
		return price;
	}
}
