/** Stand-in for the Kingdee Cosmic platform (kd.bos): the base of base-data (bill) form plug-ins. */
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
