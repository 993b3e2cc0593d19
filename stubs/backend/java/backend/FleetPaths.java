package backend;

/**
 * The backend's paths for fleet washes.
 */
class FleetPaths
{
	private final Backend backend;

	FleetPaths(Backend backend)
	{
		this.backend = backend;
	}
}
