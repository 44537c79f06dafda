/*
 * Maps ProtocolTypeEnum to and from a string column for MyBatis. Writes store the constant's name.
 * The three read paths (by column name, by column index, and from a stored-procedure result) share
 * one check that lets only the exact texts HTTP and THRIFT reach valueOf. Any other stored value
 * is logged as an error and read back as null instead of raising an exception, so callers must
 * expect null both for SQL NULL and for unknown text.
 */
package tools.testng;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolEnumTypeHandler extends BaseTypeHandler<ProtocolTypeEnum> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolEnumTypeHandler.class);

    private static final String HTTP_TYPE = "HTTP";

    private static final String THRIFT_TYPE = "THRIFT";

    /**
     * The message (the stored value is neither HTTP nor THRIFT) is logged without the offending
     * value itself.
     */
    private static final String PROTOCOL_TYPE_ERROR = "DB中的ProtocolTypeEnum所存的值，既不是HTTP，也不是THRIFT。";


    @Override
    public void setNonNullParameter(PreparedStatement preparedStatement,
                                    int parameterIndex, ProtocolTypeEnum protocolTypeEnum, JdbcType jdbcType) throws SQLException {
        // Storing name() means the column holds exactly the strings the read check accepts; for
        // example, HTTP is written as "HTTP".
        preparedStatement.setString(parameterIndex, protocolTypeEnum.name());
    }

    @Override
    public ProtocolTypeEnum getNullableResult(ResultSet resultSet, String columnName)
            throws SQLException {
        String enumVal = resultSet.getString(columnName);
        if (enumVal == null) {
            return null;
        }
        // contentEquals is case-sensitive, so "http" or " HTTP" fail here and yield null; this
        // check is what keeps valueOf from throwing IllegalArgumentException.
        if ( !HTTP_TYPE.contentEquals(enumVal) && !THRIFT_TYPE.contentEquals(enumVal) ) {
            LOGGER.error(PROTOCOL_TYPE_ERROR);
            return null;
        }
        return ProtocolTypeEnum.valueOf(enumVal);
    }

    @Override
    public ProtocolTypeEnum getNullableResult(ResultSet resultSet, int columnIndex)
            throws SQLException {
        String enumVal = resultSet.getString(columnIndex);
        if (enumVal == null) {
            return null;
        }
        if ( !HTTP_TYPE.contentEquals(enumVal) && !THRIFT_TYPE.contentEquals(enumVal) ) {
            LOGGER.error(PROTOCOL_TYPE_ERROR);
            return null;
        }
        return ProtocolTypeEnum.valueOf(enumVal);
    }

    @Override
    public ProtocolTypeEnum getNullableResult(CallableStatement callableStatement, int columnIndex)
            throws SQLException {
        String enumVal = callableStatement.getString(columnIndex);
        if (enumVal == null) {
            return null;
        }
        if ( !HTTP_TYPE.contentEquals(enumVal) && !THRIFT_TYPE.contentEquals(enumVal) ) {
            LOGGER.error(PROTOCOL_TYPE_ERROR);
            return null;
        }
        return ProtocolTypeEnum.valueOf(enumVal);
    }
}
