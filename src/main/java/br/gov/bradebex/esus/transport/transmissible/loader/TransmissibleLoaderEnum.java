package br.gov.bradebex.esus.transport.transmissible.loader;

/**
 * Keys loaders to data types; the registry compares these constants with ==.
 */
public enum TransmissibleLoaderEnum {
	PEC_ATENDIMENTO,
	PEC_CUIDADO_COMPARTILHADO,
	PEC_ATIVIDADE_COLETIVA
}
