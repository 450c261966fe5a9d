/*
 * JSch UserInfo that supplies a fixed password and no passphrase. promptYesNo answers with
 * alwaysAccept, printing the question first when alwaysAccept is false. The two-argument
 * constructor defaults alwaysAccept to true.
 */
package utils.ssh;

import com.jcraft.jsch.UserInfo;

public class CustomUserInfo implements UserInfo
{
	String user;
	String password;
	boolean alwaysAccept = false;

	public CustomUserInfo(String user, String password, boolean alwaysAccept)
	{
		this.user = user;
		this.password = password;
		this.alwaysAccept = alwaysAccept;
	}
	public CustomUserInfo(String user, String password)
	{
		this(user, password, true);
	}
	public String getPassphrase()
	{
		return null;
	}

	public String getPassword()
	{
		return password;
	}

	public boolean promptPassphrase(String prompt)
	{
		return true;
	}

	public boolean promptPassword(String prompt)
	{
		// Returning true tells JSch to go on and read getPassword().
		return true;
	}

	public boolean promptYesNo(String yorn)
	{
		if (alwaysAccept)
		{
			return true;
		}
		showMessage(yorn);
		return alwaysAccept;
	}

	public void showMessage(String message)
	{
		System.out.println("SSh message : " + message);
	}
}
