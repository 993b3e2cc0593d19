package android.support.v8.renderscript;

/** Stand-in for RenderScript's element type (see RenderScript). */
public class Element
{
	public static Element U8_4(RenderScript renderScript)
	{
		return new Element();
	}
}
