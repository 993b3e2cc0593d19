/*
 * Holds six strings for one option value: the category, item, option and value ids that place it,
 * plus its display title and its price as text. All six are set once in the constructor and are
 * only read back through getters.
 */
package com.albetec.SuperWash.utilities;

/**
 * One option value of a menu item, as AppManager serializes and deserializes it.
 */
public class MenuItemOptionValue
{
	private String categoryId;
	private String itemId;
	private String optionId;
	private String valueId;
	private String title;
	/**
	 * Kept as text, so no parsing or rounding of the price happens in this class.
	 */
	private String price;

	public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title, String price)
	{
		this.categoryId = categoryId;
		this.itemId = itemId;
		this.optionId = optionId;
		this.valueId = valueId;
		this.title = title;
		this.price = price;
	}

	public String getCategoryId()
	{
		return categoryId;
	}

	public String getItemId()
	{
		return itemId;
	}

	public String getOptionId()
	{
		return optionId;
	}

	public String getValueId()
	{
		return valueId;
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
