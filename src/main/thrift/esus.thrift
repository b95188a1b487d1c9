// The transport records of the program, as they travel to and from the central server.
// A java.util.Date property travels as an i64 of epoch milliseconds.
namespace java br.gov.bradebex.esus.cds.transport.generated.thrift.pec
