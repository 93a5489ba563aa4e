// Stand-in for the Sina Weibo SDK (weibo4andriod) WeiboException.
package weibo4andriod;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String msg) {
		super(msg);
	}
}
