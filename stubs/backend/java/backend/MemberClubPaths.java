package backend;

/**
 * The backend's paths for the member club (plans, subscriptions, vehicle plans, member codes, activation).
 */
class MemberClubPaths
{
	private final Backend backend;

	MemberClubPaths(Backend backend)
	{
		this.backend = backend;
	}
}
