/*
 * Holds a comparison condition: a query type fixed at construction plus three arrays (operators,
 * reference values, reference properties). The arrays are stored and returned as the same
 * references, with no copying or checks.
 */
package calralia.gis.tiles;

public class ComparisonOperateCondition {

    private int queryType;
    private int[] operators;
    /**
     * Package-private, unlike the other fields, so classes in this package can read and write it
     * directly.
     */
    String[] referenceValues;
    String[] referenceProperties;

    /**
     * Returns the array stored by setOperators, despite the differing name.
     */
    public int[] getOperateOperators() {
        return operators;
    }

    public void setOperators(int[] operators) {
        this.operators = operators;
    }

    public String[] getReferenceValues() {
        return referenceValues;
    }

    public String[] getReferenceProperties() {
        return referenceProperties;
    }

    public void setReferenceProperties(String[] referenceProperties) {
        this.referenceProperties = referenceProperties;
    }

    public void setReferenceValues(String[] referenceValues) {
        this.referenceValues = referenceValues;
    }

    public ComparisonOperateCondition(int type) {
        queryType = type;
    }

    public int getQueryType() {
        return queryType;
    }
}
