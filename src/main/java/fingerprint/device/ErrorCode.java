/*
 * Wraps a numeric status or error code and turns it into its constant name. Neither constructor
 * checks the value, so any int can be held, including codes toString does not list. Codes are
 * grouped by their leading hex digit: 0 to 24 are general results, and blocks starting at 0x1001,
 * 0x2001, 0x3001, 0x4001, 0x5001 and 0x6001 cover narrower areas. 0xFF stands alone. Equality,
 * hashing and ordering come from IddkEnum and compare the raw int.
 */
package fingerprint.device;

public final class ErrorCode extends IddkEnum {
    /**
     * Leaves value at 0, which toString reports as "IDDK_OK".
     */
    public ErrorCode () {
        super();
    }

    /**
     * No allowedValues check: unlike most IddkEnum subclasses here, any int is stored as given, so
     * an unlisted code survives and only shows up as "Invalid value" in toString.
     */
    public ErrorCode(final int value) {
        super(value);
    }

    /**
     * Each listed case maps one code to one name. For example, ErrorCode(0x4004), which is 16388
     * in decimal, returns "IDDK_GAL_FULL".
     */
    @Override
    public String toString() {
        switch (value) {
            // 0 is the success code; the general block runs without gaps from 0 to 24.
            case 0:
                return "IDDK_OK";
            case 1:
                return "IDDK_FAILED";
            case 2:
                return "IDDK_DEVICE_NOT_FOUND";
            case 3:
                return "IDDK_DEVICE_OPEN_FAILED";
            case 4:
                return "IDDK_DEVICE_NOT_OPEN";
            case 5:
                return "IDDK_DEVICE_ALREADY_OPEN";
            case 6:
                return "IDDK_DEVICE_ACCESS_DENIED";
            case 7:
                return "IDDK_TOO_MANY_OPEN_DEVICES";
            case 8:
                return "IDDK_DEVICE_IO_FAILED";
            case 9:
                return "IDDK_DEVICE_IO_TIMEOUT";
            case 10:
                return "IDDK_DEVICE_IO_DATA_INVALID";
            case 11:
                return "IDDK_UNSUPPORTED_IMAGE_FORMAT";
            case 12:
                return "IDDK_MEMORY_ALLOCATION_FAILED";
            case 13:
                return "IDDK_INVALID_MEMORY";
            case 14:
                return "IDDK_INVALID_HANDLE";
            case 15:
                return "IDDK_INVALID_PARAMETER";
            case 16:
                return "IDDK_AUTHEN_FAILED";
            case 17:
                return "IDDK_NOT_ENOUGH_BUFFER";
            case 18:
                return "IDDK_VERSION_INCOMPATIBLE";
            case 19:
                return "IDDK_THREAD_FAILED";
            case 20:
                return "IDDK_UNSUPPORTED_COMMAND";
            case 21:
                return "IDDK_IMAGE_CORRUPTED";
            case 22:
                return "IDDK_WRONG_EYE_SUBTYPE";
            case 23:
                return "IDDK_UNKNOWN_DEVICE";
            case 24:
                return "IDDK_SERIAL_INCOMPATIBLE";

                // Low device error codes
            case 0x1001:
                // The 0x1001 block is numbered 0x1001 to 0x100B. 0x100C to 0x10FE have no name.
                return "IDDK_DEV_OUTOFMEMORY";
            case 0x1002:
                return "IDDK_DEV_NOT_ENOUGH_MEMORY";
            case 0x1003:
                return "IDDK_DEV_INSUFFICIENT_BUFFER";
            case 0x1004:
                return "IDDK_DEV_INVALID_LICENSE";
            case 0x1005:
                return "IDDK_DEV_IO_FAILED";
            case 0x1006:
                return "IDDK_DEV_MODULE_NOT_FOUND";
            case 0x1007:
                return "IDDK_DEV_PROC_NOT_FOUND";
            case 0x1008:
                return "IDDK_DEV_BAD_DATA";
            case 0x1009:
                return "IDDK_DEV_FUNCTION_DISABLED";
            case 0x100A:
                return "IDDK_DEV_LOCKED";
            case 0x100B:
                return "IDDK_DEV_BUSY";
            // The last entry of the 0x1000 block sits apart at 0x10FF, so for example 0x100C falls
            // through to "Invalid value".
            case 0x10FF:
                return "IDDK_DEV_RUNTIME_EXCEPTION";

                // Security error codes
            case 0x2001:
                // The 0x2001 block runs without gaps from 0x2001 to 0x2010.
                return "IDDK_SEC_FAILED";
            case 0x2002:
                return "IDDK_SEC_INIT_FAILED";
            case 0x2003:
                return "IDDK_SEC_WRONG_PASSWORD";
            case 0x2004:
                return "IDDK_SEC_BAD_LEN";
            case 0x2005:
                return "IDDK_SEC_BAD_DATA";
            case 0x2006:
                return "IDDK_SEC_BAD_ALG";
            case 0x2007:
                return "IDDK_SEC_BAD_KEY";
            case 0x2008:
                return "IDDK_SEC_BAD_SIG";
            case 0x2009:
                return "IDDK_SEC_ENCRYPT_ERROR";
            case 0x200A:
                return "IDDK_SEC_DECRYPT_ERROR";
            case 0x200B:
                return "IDDK_SEC_IMPORT_ERROR";
            case 0x200C:
                return "IDDK_SEC_EXPORT_ERROR";
            case 0x200D:
                return "IDDK_SEC_KEYGEN_ERROR";
            case 0x200E:
                return "IDDK_SEC_HASH_ERROR";
            case 0x200F:
                return "IDDK_SEC_SIG_ERROR";
            case 0x2010:
                return "IDDK_SEC_PRIVILEGE_RESTRICTED";

            // Codes 0x3001 to 0x3009 map to the IDDK_SE_ names and have no group comment of their
            // own.
            case 0x3001:
                return "IDDK_SE_NOT_INIT";
            case 0x3002:
                return "IDDK_SE_NO_CAM";
            case 0x3003:
                return "IDDK_SE_STARTSTOP_CAPTURE_FAILED";
            case 0x3004:
                return "IDDK_SE_QM_FAILED";
            case 0x3005:
                return "IDDK_SE_NO_FRAME_AVAILABLE";
            case 0x3006:
                return "IDDK_SE_NO_QUALIFIED_FRAME";
            case 0x3007:
                return "IDDK_SE_RIGHT_FRAME_UNQUALIFIED";
            case 0x3008:
                return "IDDK_SE_LEFT_FRAME_UNQUALIFIED";
            case 0x3009:
                return "IDDK_SE_COMPRESSION_FAILED";

                // Gallery error code
            case 0x4001:
                // The 0x4001 block runs from 0x4001 to 0x4009.
                return "IDDK_GAL_NOT_INITIALIZED";
            case 0x4002:
                return "IDDK_GAL_LOAD_FAILED";
            case 0x4003:
                return "IDDK_GAL_EMPTY";
            case 0x4004:
                return "IDDK_GAL_FULL";
            case 0x4005:
                return "IDDK_GAL_ID_NOT_EXIST";
            case 0x4006:
                return "IDDK_GAL_ID_NOT_ENOUGH_SLOT";
            case 0x4007:
                return "IDDK_GAL_NOT_ENOUGH_SLOT";
            case 0x4008:
                return "IDDK_GAL_ID_SLOT_FULL";
            case 0x4009:
                return "IDDK_GAL_ENROLL_DUPLICATED";

                // Template & template handling error code
            case 0x5001:
                // Only 0x5001 to 0x5005 are named in this block.
                return "IDDK_TPL_UNAVAILABLE";
            case 0x5002:
                return "IDDK_TPL_CORRUPTED";
            case 0x5003:
                return "IDDK_TPL_GENERATION_FAILED";
            case 0x5004:
                return "IDDK_TPL_COMPARISON_FAILED";
            case 0x5005:
                return "IDDK_TPL_TYPE_INVALID";

                // Algorithm error code
            case 0x6001:
                // Only 0x6001 to 0x6003 are named in this block.
                return "IDDK_ALG_VERSION_INVALID";
            case 0x6002:
                return "IDDK_ALG_FAILED";
            case 0x6003:
                return "IDDK_ALG_NOT_INIT";

            // 0xFF, which is 255, is outside every block; it is matched by its exact value alone.
            case 0xFF:
                return "IDDK_UNEXPECTED_ERROR";

            // Any other code, such as 25 or 0x3010, reaches this branch because nothing stops such
            // values from being stored.
            default:
                return "Invalid value";
        }
    }

}
