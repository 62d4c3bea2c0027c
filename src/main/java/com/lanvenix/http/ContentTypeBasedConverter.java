/*
 * Converts a Data by looking up a converter for its content type in
 * HttpManagerService.instance.defaultConverters and delegating to it; a null content type or an
 * unregistered one yields null instead of an exception.
 */
package com.lanvenix.http;

class ContentTypeBasedConverter implements IDataConverter<Object> {
    /**
     * One shared instance; it holds no state of its own.
     */
    static ContentTypeBasedConverter instance = new ContentTypeBasedConverter();

    @Override
    public Object convert(Data data) throws Exception {
        Object result = null;

        String contentType = data.getContentType();

        if (contentType == null) {
            result = null;
        } else {
            IDataConverter<?> converter = HttpManagerService.instance.defaultConverters.get(contentType);

            if (converter == null) {
                result = null;
            } else {
                result = converter.convert(data);
            }
        }

        return result;
    }
}
