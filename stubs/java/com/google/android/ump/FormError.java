package com.google.android.ump;

// Stand-in for the User Messaging Platform's error (not served here)
public class FormError
{
	public static final int INVALID_OPERATION = 3;

	final int code;

	FormError(int code)
	{
		this.code = code;
	}

	public int getErrorCode()
	{
		return code;
	}
}
