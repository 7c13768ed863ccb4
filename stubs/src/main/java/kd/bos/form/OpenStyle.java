/** Stand-in for the Kingdee Cosmic platform (kd.bos): where and how a form is opened. */
package kd.bos.form;

public class OpenStyle {
	private ShowType showType = ShowType.MainNewTabPage;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	/** Nothing here reads the target container or the inline size (the view records the show type only). */
	public void setTargetKey(String targetKey) {
	}

	public void setInlineStyleCss(StyleCss inlineStyleCss) {
	}
}
