package backend;

/**
 * The backend's paths for the account screens: sign-up, settings, referrals and locations.
 */
class AccountPaths
{
	private final Backend backend;

	AccountPaths(Backend backend)
	{
		this.backend = backend;
	}
}
