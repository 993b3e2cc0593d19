package backend;

/**
 * The backend's paths for buying a wash (services, programs, coupons, referral codes, charges, wash codes, QR activation, Nayax).
 */
class PurchasePaths
{
	private final Backend backend;

	PurchasePaths(Backend backend)
	{
		this.backend = backend;
	}
}
