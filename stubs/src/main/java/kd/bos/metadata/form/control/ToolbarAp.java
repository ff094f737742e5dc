// Stand-in for the platform's ToolbarAp: a toolbar; its bar items are the controls whose parent it is.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class ToolbarAp extends ContainerAp<Object> {
}
