// Stand-in for ProbeJS's EventCompiler: only the target of a mixin, which is not applied here.
package com.probejs.docs;

public class EventCompiler {
}
