package backend;

/**
 * The backend's paths for the membership and pet wash club.
 */
class MembershipPaths
{
	private final Backend backend;

	MembershipPaths(Backend backend)
	{
		this.backend = backend;
	}
}
