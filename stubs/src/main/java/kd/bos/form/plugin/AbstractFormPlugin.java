/** Stand-in for the Kingdee Cosmic platform (kd.bos): the base of form plug-ins: the view it serves and the form events (empty by default). */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * Keeps the view it was given and forwards getModel and getControl to it: getModel gives null
 * before setView, while getControl then throws a NullPointerException. addClickListeners registers
 * this plug-in on each named control and skips keys that have no control. Every event hook is
 * empty, so a plug-in reacts only to the events it overrides.
 */
public class AbstractFormPlugin implements ClickListener, ItemClickListener, ICloseCallBack, IConfirmCallBack {
	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view == null ? null : view.getModel();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public void addClickListeners(String... keys) {
		for (String k : keys) {
			Control c = getControl(k);
			if (c != null) {
				c.addClickListener(this);
			}
		}
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void createNewData(BizDataEventArgs e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterLoadData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
	}

	public void customEvent(CustomEventArgs e) {
	}

	public void beforeClosed(BeforeClosedEvent e) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	@Override
	public void click(EventObject evt) {
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}
}
