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

struct EnderecoLocalPermanenciaThrift {
	1: optional string tipoLogradouroNumeroDne;
	2: optional string nomeLogradouro;
	3: optional string numero;
	4: optional bool stSemNumero;
	5: optional string complemento;
	6: optional string bairro;
	7: optional string pontoReferencia;
	8: optional string codigoIbgeMunicipio;
	9: optional string numeroDneUf;
	10: optional string cep;
	11: optional string telefoneResidencia;
	12: optional string telefoneContato;
}

struct FichaAvaliacaoElegibilidadeThrift {
	1: optional VariasLotacoesHeaderThrift headerTransport;
	2: optional string uuidFicha;
	3: optional i32 tpCdsOrigem;
	4: optional i64 turno;
	5: optional string cnsCidadao;
	6: optional string cpfCidadao;	7: optional bool stCidadaoNaoPossuiCpf;
	8: optional i64 justificativaCidadaoNaoPossuiCpf;
	9: optional i64 dataNascimentoCidadao;
	10: optional i64 sexoCidadao;
	11: optional string numeroNisPisPasep;
	12: optional i64 etnia;
	13: optional string nomeCidadao;
	14: optional string nomeSocialCidadao;
	15: optional i64 racaCorCidadao;
	16: optional string nomeMaeCidadao;
	17: optional string nomePaiCidadao;
	18: optional bool desconheceNomeMae;
	19: optional bool desconheceNomePai;
	20: optional i64 paisNascimento;
	21: optional string emailCidadao;
	22: optional EnderecoLocalPermanenciaThrift endereco;
	23: optional i64 cuidadorCidadao;
	24: optional string cnsCuidador;
	25: optional i64 dtEntradaBrasil;
	26: optional i64 dtNaturalizacao;
	27: optional string portariaNaturalizacao;
	28: optional i64 nacionalidadeCidadao;
	29: optional string codigoIbgeMunicipioNascimento;
	30: optional i64 atencaoDomiciliarProcedencia;
	31: optional list<i64> condicoesAvaliadas;
	32: optional string cid10Principal;
	33: optional string cid10SecundarioUm;
	34: optional string cid10SecundarioDois;
	35: optional i64 atencaoDomiciliarModalidade;
	36: optional i64 conclusaoDestinoElegivel;
	37: optional list<i64> conclusaoDestinoInelegivel;
}

// Shared care (layout 5.1.4 and up; the V600 transport travels in the same struct).
struct CuidadoCompartilhadoLotacaoThrift {
	1: optional string cpf;
	2: optional string cns;
	3: optional string cboCodigo_2002;
	4: optional string cnes;
	5: optional string ine;
	6: optional string codigoIbgeMunicipio;
}

struct CuidadoCompartilhadoThrift {
	1: optional string uuidCuidadoCompartilhado;
	2: optional i32 tpCdsOrigem;
	3: optional i64 dataCriacaoCuidado;
	4: optional string ciap;
	5: optional string cid10;
	6: optional string cnsCidadao;
	7: optional string cpfCidadao;
	8: optional i64 sexoCidadao;
	9: optional i64 dataNascimentoCidadao;
	10: optional string uuidFichaOrigem;
	11: optional i32 tpDadoTranspFichaOrigem;
	12: optional CuidadoCompartilhadoLotacaoThrift solicitante;
	13: optional CuidadoCompartilhadoLotacaoThrift executante;
	14: optional string uuidEvolucao;
	15: optional i64 dataEvolucao;
	16: optional i64 dataEvolucaoAnterior;
	17: optional i64 condutaEvolucao;
	18: optional i64 coSequencialEvolucao;
	19: optional i32 prioridadeCuidado;
	20: optional i32 reclassificacaoPrioridadeCuidado;
	21: optional CuidadoCompartilhadoLotacaoThrift lotacaoEvolucao;
}
