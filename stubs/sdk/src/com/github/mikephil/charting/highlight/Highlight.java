// Stand-in for the chart library's selected-value marker (not the real library). The stand-in
// chart takes no touches, so none is ever made.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
