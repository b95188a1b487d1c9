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

struct ResultadosExameThrift {
	1: optional string exame;
	2: optional i64 dataSolicitacao;
	3: optional i64 dataRealizacao;
	4: optional i64 dataResultado;
	5: optional string resultadoExame;
}

// CDS forms read by the CDS history.
struct VacinaRowThrift {
	1: optional i64 imunobiologico;
	2: optional i64 estrategiaVacinacao;
	3: optional i64 grupoAtendimento;
	4: optional i64 dose;
	5: optional i64 viaAdministracao;
	6: optional i64 localAplicacao;
	7: optional string fabricante;
	8: optional string coRndsFabricante;
	9: optional string lote;
	10: optional bool stRegistroAnterior;
	11: optional i64 dataRegistroAnterior;
	12: optional bool stAplicadoExterior;
	13: optional string cboPrescritorCodigo2002;
	14: optional string cid10MotivoIndicacao;
	15: optional bool stPesquisaClinica;
	16: optional string anvisaNumeroRegistro;
	17: optional string anvisaProtocoloEstudo;
	18: optional string anvisaProtocoloVersao;
	19: optional string uuidRnds;
}

struct FichaVacinacaoChildThrift {
	1: optional i64 turno;
	2: optional string cnsCidadao;
	3: optional string cpfCidadao;
	4: optional i64 dtNascimento;
	5: optional i64 sexo;
	6: optional i64 localAtendimento;
	7: optional bool viajante;
	8: optional bool comunicanteHanseniase;
	9: optional i64 condicaoMaternal;
	10: optional list<VacinaRowThrift> vacinas;
	11: optional i64 dataHoraInicialAtendimento;
	12: optional i64 dataHoraFinalAtendimento;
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
	7: optional i64 dtNascimento;
	8: optional i64 sexo;
	9: optional list<ResultadosExameThrift> resultadosExames;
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
	6: optional string cpfCidadao;
	7: optional bool stCidadaoNaoPossuiCpf;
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

// Rows shared by the forms of a PEC attendance.
struct ProblemaCondicaoThrift {
	1: optional string uuidProblema;
	2: optional string uuidEvolucaoProblema;
	3: optional i64 coSequencialEvolucao;
	4: optional string ciap;
	5: optional string cid10;
	6: optional bool isAvaliado;
	7: optional i64 situacao;
	8: optional i64 dataInicioProblema;
	9: optional i64 dataFimProblema;
}

struct OutrosSiaThrift {
	1: optional string codigoExame;
	2: optional list<i64> solicitadoAvaliado;
}

struct SolicitacaoOciThrift {
	1: optional string codigoSigtap;
}

struct IvcfThrift {
	1: optional i32 resultado;
	2: optional i64 dataResultado;
	3: optional bool hasSgIdade;
	4: optional bool hasSgPercepcaoSaude;
	5: optional bool hasSgAvdInstrumental;
	6: optional bool hasSgAvdBasica;
	7: optional bool hasSgCognicao;
	8: optional bool hasSgHumor;
	9: optional bool hasSgAlcancePreensaoPinca;
	10: optional bool hasSgCapAerobicaMuscular;
	11: optional bool hasSgMarcha;
	12: optional bool hasSgContinencia;
	13: optional bool hasSgVisao;
	14: optional bool hasSgAudicao;
	15: optional bool hasSgComorbidade;
}

struct EncaminhamentoExternoThrift {
	1: optional i64 especialidade;
	2: optional string hipoteseDiagnosticoCiap2;
	3: optional string hipoteseDiagnosticoCid10;
	4: optional i64 classificacaoRisco;
	5: optional i64 classificacaoPrioridade;
	6: optional string cboCodigo_2002;
}

struct MedicamentoThrift {
	1: optional string codigoCatmat;
	2: optional i64 doseFrequenciaTipo;
	3: optional i32 doseFrequenciaQuantidade;
	4: optional i64 doseFrequenciaUnidadeMedida;
}

struct MedicoesThrift {
	1: optional double peso;
	2: optional double altura;
}

// The forms of a PEC attendance.
struct FichaAtendimentoIndividualChildThrift {
	1: optional string cns;
	2: optional string cpfCidadao;
	3: optional i64 sexo;
	4: optional i64 dataNascimento;
	5: optional i64 localDeAtendimento;
	6: optional i64 turno;
	7: optional i64 tipoAtendimento;
	8: optional i64 tipoParticipacaoCidadao;
	9: optional i64 tipoParticipacaoProfissionalConvidado;
	10: optional MedicoesThrift medicoes;
	11: optional bool vacinaEmDia;
	12: optional list<ProblemaCondicaoThrift> problemasCondicoes;
	13: optional i64 aleitamentoMaterno;
	14: optional list<OutrosSiaThrift> exame;
	15: optional list<SolicitacaoOciThrift> solicitacoesOci;
	16: optional i64 racionalidadeSaude;
	17: optional i64 dumDaGestante;
	18: optional i32 nuGestasPrevias;
	19: optional i32 nuPartos;
	20: optional i32 idadeGestacional;
	21: optional bool stGravidezPlanejada;
	22: optional list<MedicamentoThrift> medicamentos;
	23: optional list<EncaminhamentoExternoThrift> encaminhamentos;
	24: optional list<i64> condutas;
	25: optional list<ResultadosExameThrift> resultadosExames;
	26: optional i64 dataHoraInicialAtendimento;
	27: optional i64 dataHoraFinalAtendimento;
	28: optional string uuidRnds;
	29: optional bool ficouEmObservacao;
	30: optional LotacaoHeaderThrift finalizadorObservacao;
	31: optional IvcfThrift ivcf;
	32: optional bool mchatPreenchido;
}

struct FichaAtendimentoIndividualMasterThrift {
	1: optional VariasLotacoesHeaderThrift headerTransport;
	2: optional string uuidFicha;
	3: optional i32 tpCdsOrigem;
	4: optional list<FichaAtendimentoIndividualChildThrift> atendimentosIndividuais;
}

struct ProcedimentoQuantidadeThrift {
	1: optional string coMsProcedimento;
	2: optional i32 quantidade;
}

struct FichaAtendimentoOdontologicoChildThrift {
	1: optional i64 turno;
	2: optional string cnsCidadao;
	3: optional string cpfCidadao;
	4: optional i64 dtNascimento;
	5: optional i64 sexo;
	6: optional i64 localAtendimento;
	7: optional bool necessidadesEspeciais;
	8: optional bool gestante;
	9: optional i64 tipoAtendimento;
	10: optional i64 tipoParticipacaoCidadao;
	11: optional i64 tipoParticipacaoProfissionalConvidado;
	12: optional MedicoesThrift medicoes;
	13: optional list<ProblemaCondicaoThrift> problemasCondicoes;
	14: optional list<i64> tiposConsultaOdonto;
	15: optional list<i64> tiposVigilanciaSaudeBucal;
	16: optional list<i64> tiposFornecimOdonto;
	17: optional list<EncaminhamentoExternoThrift> encaminhamentos;
	18: optional list<i64> tiposEncamOdonto;
	19: optional list<OutrosSiaThrift> exame;
	20: optional list<ResultadosExameThrift> resultadosExames;
	21: optional list<MedicamentoThrift> medicamentos;
	22: optional i64 dataHoraInicialAtendimento;
	23: optional i64 dataHoraFinalAtendimento;
	24: optional string uuidRnds;
	25: optional list<ProcedimentoQuantidadeThrift> procedimentosRealizados;
	26: optional IvcfThrift ivcf;
}

struct FichaAtendimentoOdontologicoMasterThrift {
	1: optional VariasLotacoesHeaderThrift headerTransport;
	2: optional string uuidFicha;
	3: optional i32 tpCdsOrigem;
	4: optional list<FichaAtendimentoOdontologicoChildThrift> atendimentosOdontologicos;
}

struct FichaAtendimentoDomiciliarChildThrift {
	1: optional string cnsCidadao;
	2: optional string cpfCidadao;
	3: optional bool stCidadaoNaoPossuiCpf;
	4: optional i64 justificativaCidadaoNaoPossuiCpf;
	5: optional i64 dataNascimento;
	6: optional i64 sexo;
	7: optional i64 localAtendimento;
	8: optional i64 turno;
	9: optional i64 tipoAtendimento;
	10: optional i64 atencaoDomiciliarModalidade;
	11: optional list<i64> condicoesAvaliadas;
	12: optional list<string> procedimentos;
	13: optional i64 condutaDesfecho;
	14: optional list<ProblemaCondicaoThrift> problemasCondicoes;
}

struct FichaAtendimentoDomiciliarMasterThrift {
	1: optional VariasLotacoesHeaderThrift headerTransport;
	2: optional string uuidFicha;
	3: optional i32 tpCdsOrigem;
	4: optional list<FichaAtendimentoDomiciliarChildThrift> atendimentosDomiciliares;
}

struct AtendimentoDomiciliarAndroidInfoThrift {
	1: optional string fabricanteDispositivo;
	2: optional string modeloDispositivo;
	3: optional string numeroSerialAplicativo;
}

struct FichaProcedimentoChildThrift {
	1: optional string cnsCidadao;
	2: optional string cpfCidadao;
	3: optional i64 sexo;
	4: optional i64 dtNascimento;
	5: optional i64 turno;
	6: optional i64 localAtendimento;
	7: optional bool statusEscutaInicialOrientacao;
	8: optional MedicoesThrift medicoes;
	9: optional i64 dataHoraInicialAtendimento;
	10: optional i64 dataHoraFinalAtendimento;
	11: optional list<string> procedimentos;
	12: optional string uuidRnds;
}

struct FichaProcedimentoMasterThrift {
	1: optional UnicaLotacaoHeaderThrift headerTransport;
	2: optional string uuidFicha;
	3: optional i32 tpCdsOrigem;
	4: optional list<FichaProcedimentoChildThrift> atendProcedimentos;
}

struct RespostaConsumoAlimentarThrift {
	1: optional i64 pergunta;
	2: optional i64 resposta;
}

struct FichaConsumoAlimentarThrift {
	1: optional UnicaLotacaoHeaderThrift headerTransport;
	2: optional string uuidFicha;
	3: optional i32 tpCdsOrigem;
	4: optional i64 turno;
	5: optional string cnsCidadao;
	6: optional string cpfCidadao;
	7: optional i64 dtNascimento;
	8: optional i64 sexo;
	9: optional i64 localAtendimento;
	10: optional list<RespostaConsumoAlimentarThrift> respostas;
}

// One PEC professional attendance with its forms (layouts 8.5.0 and up).
struct EsusPecAtendimentoThrift {
	1: required UnicaLotacaoHeaderThrift header;
	2: optional string cnsCidadao;
	3: optional string cpfCidadao;
	4: optional i64 dtNascimentoCidadao;
	5: optional string nomeCidadao;
	6: optional i64 sexoCidadao;
	7: optional string ibgeNascimento;
	8: optional string nomeMaeCidadao;
	9: optional string uuidAtendimento;
	10: required string uuidAtendimentoProfissional;
	11: optional i64 tipoAtendProfId;
	12: optional FichaAtendimentoIndividualMasterThrift fichaAtendimentoIndividual;
	13: optional FichaAtendimentoOdontologicoMasterThrift fichaAtendimentoOdontologico;
	14: optional FichaAtendimentoDomiciliarMasterThrift fichaAtendimentoDomiciliar;
	15: optional AtendimentoDomiciliarAndroidInfoThrift adAndroid;
	16: optional FichaAvaliacaoElegibilidadeThrift fichaAvaliacaoElegibilidade;
	17: optional FichaProcedimentoMasterThrift fichaProcedimentos;
	18: optional FichaVacinacaoMasterThrift fichaVacinacao;
	19: optional FichaComplementarZikaMicrocefaliaThrift fichaComplementarZikaMicrocefalia;
	20: optional FichaConsumoAlimentarThrift fichaConsumoAlimentar;
}
