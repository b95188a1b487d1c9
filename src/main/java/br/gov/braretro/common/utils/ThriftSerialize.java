/*
 * Encodes a Thrift struct to bytes in the binary protocol, the same one TransportProcessorImpl
 * decodes. A new serializer is made per call, so calls share none.
 */
package br.gov.braretro.common.utils;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;

public final class ThriftSerialize {

	private ThriftSerialize() {
	}

	public static byte[] serializeBinaryProtocol(TBase<?, ?> thrift) throws TException {
		return new TSerializer(new TBinaryProtocol.Factory()).serialize(thrift);
	}
}
