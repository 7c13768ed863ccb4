/** Stand-in for the Kingdee Cosmic platform (kd.bos): a custom (front-end) control: the data sent to it is recorded. */
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
	public void setData(Object data) {
		String s;
		try {
			s = JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect);
		} catch (RuntimeException e) {
			s = String.valueOf(data);
		}
		show("custom " + key + ": " + s);
	}
}
