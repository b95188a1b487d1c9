// The transport records of the program, as they travel to and from the central server.
// A java.util.Date property travels as an i64 of epoch milliseconds.
namespace java br.gov.bradebex.esus.cds.transport.generated.thrift.pec

// Headers of the CDS forms.
struct LotacaoHeaderThrift {
	1: optional string profissionalCNS;
	2: optional string cboCodigo_2002;
	3: optional string cnes;
	4: optional string ine;
}

struct UnicaLotacaoHeaderThrift {
	1: optional string profissionalCNS;
	2: optional string cboCodigo_2002;
	3: optional string cnes;
	4: optional string ine;
	5: optional i64 dataAtendimento;
	6: optional string codigoIbgeMunicipio;
}

struct VariasLotacoesHeaderThrift {
	1: optional LotacaoHeaderThrift lotacaoFormPrincipal;
	2: optional LotacaoHeaderThrift lotacaoFormAtendimentoCompartilhado;
	3: optional i64 dataAtendimento;
	4: optional string codigoIbgeMunicipio;
}

// CDS forms read by the CDS history.
struct FichaVacinacaoChildThrift {
	1: optional i64 turno;
	2: optional string cnsCidadao;
	3: optional string cpfCidadao;
}

struct FichaVacinacaoMasterThrift {
	1: optional UnicaLotacaoHeaderThrift headerTransport;
	2: optional list<FichaVacinacaoChildThrift> vacinacoes;
	3: optional string uuidFicha;
	4: optional i32 tpCdsOrigem;
}

struct FichaVisitaDomiciliarChildThrift {
	1: optional i64 turno;
	2: optional string cnsCidadao;
	3: optional string cpfCidadao;
	4: optional i64 desfecho;
}

struct FichaVisitaDomiciliarMasterThrift {
	1: optional UnicaLotacaoHeaderThrift headerTransport;
	2: optional list<FichaVisitaDomiciliarChildThrift> visitasDomiciliares;
	3: optional string uuidFicha;
	4: optional i32 tpCdsOrigem;
}

struct FichaComplementarZikaMicrocefaliaThrift {
	1: optional UnicaLotacaoHeaderThrift headerTransport;
	2: optional string uuidFicha;
	3: optional i32 tpCdsOrigem;
	4: optional i64 turno;
	5: optional string cnsCidadao;
	6: optional string cpfCidadao;
}

struct FichaAvaliacaoElegibilidadeThrift {
	1: optional VariasLotacoesHeaderThrift headerTransport;
	2: optional string uuidFicha;
	3: optional i32 tpCdsOrigem;
	4: optional i64 turno;
	5: optional string cnsCidadao;
	6: optional string cpfCidadao;
}
