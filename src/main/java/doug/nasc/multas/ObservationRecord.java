/*
 * Plain strings; ClientAdapter's note editor sets status "1" on every save.
 */
package doug.nasc.multas;

/**
 * Holds one obs_visita row, a client's note for a month; status is the enviar column.
 */
public class ObservationRecord
{
	String codCliente;
	String codRepres;
	String ano;
	String mes;
	String obs;
	String status;
}
