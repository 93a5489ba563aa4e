// Stand-in for the Tencent Weibo SDK's QWeiboType: the answer formats.
package com.weibo.tengxun;

public class QWeiboType {

	public enum ResultType {
		ResultType_Xml, ResultType_Json
	}
}
