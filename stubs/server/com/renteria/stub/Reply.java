// Backend stand-in: an MA reply's result code and body.
package com.renteria.stub;

class Reply
{
    final int code;
    final byte[] body;

    private Reply(int code, byte[] body)
    {
        this.code = code;
        this.body = body;
    }

    static Reply ok(byte[] body)
    {
        return new Reply(0, body);
    }

    static Reply error(int code)
    {
        return new Reply(code, null);
    }
}
