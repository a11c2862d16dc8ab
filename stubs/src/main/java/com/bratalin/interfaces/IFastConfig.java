// Stand-in for the BrataLin host framework: marks a settings class that BrataLin.getConfig hands out.
package com.bratalin.interfaces;

public interface IFastConfig {
}
