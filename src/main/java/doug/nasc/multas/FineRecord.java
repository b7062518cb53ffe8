/*
 * Plain holder with no checks or defaults; FineAdapter's row shows productCode, description and
 * quantity.
 */
package doug.nasc.multas;

/**
 * Holds one estoque_big or estoque_mmc row found by searchStock, with every column kept as a string.
 */
public class FineRecord
{
	int stock;
	String productCode;
	String description;
	String quantity;
	String productClass;
	String price;
	String ipi;
	String currentStock;
	String status;
	String statusPr;
	String auxDescription;
}
