/*
 * Supplies the row calculator; each call returns a new PriceTaxCalModel.
 */
package kd.scm.common.util.calmodel;

public class CalModelFactory {

    public ICalModel createCal() {
        return new PriceTaxCalModel();
    }
}
