package android.support.v8.renderscript;

/** Stand-in for RenderScript's blur (see RenderScript): copies the input to the output, unblurred. */
public class ScriptIntrinsicBlur
{
	private Allocation input;

	public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element)
	{
		return new ScriptIntrinsicBlur();
	}

	public void setRadius(float radius)
	{
	}

	public void setInput(Allocation input)
	{
		this.input = input;
	}

	public void destroy()
	{
	}

	public void forEach(Allocation output)
	{
		input.copyTo(output.bitmap);
	}
}
