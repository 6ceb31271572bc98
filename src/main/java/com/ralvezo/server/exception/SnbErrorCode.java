package com.ralvezo.server.exception;

import com.shinobiutil.exception.SnbError;

/**
 * @brief Chua danh sach ma loi
 */
public enum SnbErrorCode
    implements
    SnbError
{
    /* @brief Cac ma code lien quan den he thong */
    TECHNICAL_ERROR,
    
    INVALID_DOMAIN,
    
    /* @brief Cac ma code lien quan den session */
    COOKIE_NOT_FOUND,
    SNBSESSION_NOT_FOUND,
    SNBSESSION_INVALID,
    
    /* @brief Cac ma code lien quan den de vien */
    UNSUPPORT_FUNCTION,
    CONTEXT_INVALID,
    FILE_TYPE_NOT_SUPPORTED,
    VIOLATE_PERMISSION,
    
    USERNAME_NOT_FOUND,
    
    ACCESSTOKEN_INVALID,
    
    ACCESSTOKEN_NOT_MATCH_CLIENTID,
    REQUEST_DUPLICATED,
    
    OLDPASSWORD_INCORRECT;
    
    @Override
    public String getValue()
    {
        // Prefixes the constant name, so COOKIE_NOT_FOUND gives "ERROR_COOKIE_NOT_FOUND". Renaming
        // a constant changes both strings.
        return new StringBuilder().append("ERROR_").append( this.toString() ).toString();
    }
    
    @Override
    public String getCode()
    {
        // The bare constant name, the same text getValue uses after "ERROR_".
        return this.toString();
    }
    
}
