/*
 * Interface that declares no methods, so implementing it requires nothing.
 */
package com.tormero.tencent.call;

public interface VoipListener {
}
