/*
 * Each constant ties a numeric data-type id to the thrift struct class and the transport class
 * used for that type. Accessors expose the three values, and getById performs the reverse lookup
 * from a stored id.
 */
package br.gov.bradebex.esus.transport.model.res.enums;

import br.gov.bradebex.esus.cds.transport.dto.avaliacaoelegibilidade.FichaAvaliacaoElegibilidadeTransport;
import br.gov.bradebex.esus.cds.transport.dto.complementarzikamicrocefalia.FichaComplementarZikaMicrocefaliaTransport;
import br.gov.bradebex.esus.cds.transport.dto.vacinacao.FichaVacinacaoMasterTransport;
import br.gov.bradebex.esus.cds.transport.dto.visitadomiciliar.FichaVisitaDomiciliarMasterTransport;
import br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec.EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.FichaAvaliacaoElegibilidadeThrift;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.FichaComplementarZikaMicrocefaliaThrift;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.FichaVacinacaoMasterThrift;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.FichaVisitaDomiciliarMasterThrift;

import java.util.Arrays;

import org.apache.thrift.TBase;

/**
 * The data type of a transport record (tb_tipo_dado_transp), with the thrift struct its payload is
 * read into and the transport it is converted to. Ids 2, 3 and 15 are types the CDS history leaves
 * out; 4 and 5 are the individual and dental attendance forms, 16 the shared care: they have no
 * constant here. The PEC attendance is 9, as EsusPecAtendimentoTransmissibleImpl sends it.
 */
@SuppressWarnings("rawtypes")
public enum TipoDadoTranspEnum {

	/**
	 * Ids must stay distinct, because getById returns the first constant whose id matches.
	 */
	ESUS_PEC_ATENDIMENTO(9L, EsusPecAtendimentoThrift.class, EsusPecAtendimentoTransport.class),
	CDS_FICHA_AVALIACAO_ELEGIBILIDADE(8L, FichaAvaliacaoElegibilidadeThrift.class, FichaAvaliacaoElegibilidadeTransport.class),
	CDS_FICHA_VACINACAO(14L, FichaVacinacaoMasterThrift.class, FichaVacinacaoMasterTransport.class),
	CDS_FICHA_VISITA_DOMICILIAR(6L, FichaVisitaDomiciliarMasterThrift.class, FichaVisitaDomiciliarMasterTransport.class),
	CDS_FICHA_ZIKA(7L, FichaComplementarZikaMicrocefaliaThrift.class, FichaComplementarZikaMicrocefaliaTransport.class);

	private final Long id;
	/**
	 * Bound to raw TBase, hence the rawtypes suppression on the enum.
	 */
	private final Class<? extends TBase> thriftClass;
	private final Class<?> transportClass;

	TipoDadoTranspEnum(Long id, Class<? extends TBase> thriftClass, Class<?> transportClass) {
		this.id = id;
		this.thriftClass = thriftClass;
		this.transportClass = transportClass;
	}

	public Long getId() {
		return id;
	}

	public Class<? extends TBase> getThriftClass() {
		return thriftClass;
	}

	public Class<?> getTransportClass() {
		return transportClass;
	}

	/**
	 * Scans the constants in declaration order and compares with equals rather than ==, so any
	 * boxed Long of the same value matches. For example, 14L gives CDS_FICHA_VACINACAO, while 4L
	 * or null gives null, and callers must treat null as a type without a constant.
	 */
	public static TipoDadoTranspEnum getById(Long id) {
		return Arrays.stream(values()).filter(t -> t.id.equals(id)).findFirst().orElse(null);
	}
}
