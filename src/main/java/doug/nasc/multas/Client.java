/*
 * Plain strings with no checks; ClientAdapter tells the header and end rows apart by clientCode
 * alone.
 */
package doug.nasc.multas;

/**
 * Holds one clientes row (clientCode is cod_cliente, salesRepCode is cod_repres), or the map's
 * header row (clientCode "0") or end row (clientCode "-1").
 */
public class Client
{
	String clientCode;
	String salesRepCode;
	String clientName;
	String address;
}
