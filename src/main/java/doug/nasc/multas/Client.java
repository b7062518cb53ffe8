package doug.nasc.multas;

/**
 * Holds one clientes row (visitCode is cod_cliente, clientCode is cod_repres), or the map's header
 * row (visitCode "0") or end row (visitCode "-1").
 */
public class Client
{
	String visitCode;
	String clientCode;
	String clientName;
	String address;
}
