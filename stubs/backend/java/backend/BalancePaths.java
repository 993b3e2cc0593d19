package backend;

/**
 * The backend's paths for balance, shopping cart, checkout and gift cards.
 */
class BalancePaths
{
	private final Backend backend;

	BalancePaths(Backend backend)
	{
		this.backend = backend;
	}
}
