/** Stand-in for the Kingdee Cosmic platform (kd.bos): the view of a list (the form view; a list has no tree view here). */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
	public ListView(FormShowParameter showParameter, List<? extends AbstractFormPlugin> plugins) {
		super(showParameter, plugins);
	}

	public Object getTreeListView() {
		return null;
	}
}
