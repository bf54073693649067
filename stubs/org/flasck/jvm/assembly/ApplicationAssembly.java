// Stand-in for FLAS's ApplicationAssembly (the maker's FLAS runtime, not fetched): the stored description of an application.
package org.flasck.jvm.assembly;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

public class ApplicationAssembly extends JVMFieldsContainerWrapper {
	public ApplicationAssembly(FLEvalContext cx) {
		super(cx, "org.flasck.jvm.assembly.ApplicationAssembly");
	}
}
