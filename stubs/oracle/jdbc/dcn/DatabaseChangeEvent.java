/*
 * Stand-in for the Oracle JDBC driver's change notification event, which cannot be had here:
 * one committed row change, named by transaction id, table name, row operation and row id.
 */
package oracle.jdbc.dcn;

/**
 * Unlike the driver's event, which nests table and row change descriptions, this stub holds
 * exactly one row change.
 */
public class DatabaseChangeEvent {
    public enum RowOperation { INSERT, UPDATE, DELETE }

    private final String transactionId;
    private final String tableName;
    private final RowOperation rowOperation;
    private final String rowId;

    public DatabaseChangeEvent(String transactionId, String tableName, RowOperation rowOperation, String rowId) {
        this.transactionId = transactionId;
        this.tableName = tableName;
        this.rowOperation = rowOperation;
        this.rowId = rowId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTableName() {
        return tableName;
    }

    public RowOperation getRowOperation() {
        return rowOperation;
    }

    public String getRowId() {
        return rowId;
    }
}
