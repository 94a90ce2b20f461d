/*
 * Lets MyBatis keep a List<String> in one text column. Writes serialize the list to a JSON array
 * with Jackson, and reads parse it back, so an empty list is stored as []. A null column reads
 * back as null. A serialization or parse failure surfaces as an SQLException that wraps the
 * Jackson error.
 */
package io.obnemex.kisti.forgemonitor.persistence.raw;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Keeps a list of strings, such as the values of a ConfMultiItem, in one text column as a JSON
 * array.
 */
public class StringListTypeHandler extends BaseTypeHandler<List<String>> {
	/**
	 * One mapper is shared by every statement. ObjectMapper can be used from many threads once
	 * configured, and this one is never reconfigured.
	 */
	private static final ObjectMapper om = new ObjectMapper();
	/**
	 * The type token keeps the element type, so readValue returns a List of String rather than an
	 * untyped list.
	 */
	private static final TypeReference<List<String>> listType = new TypeReference<List<String>>() {};

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, List<String> parameter, JdbcType jdbcType)
			throws SQLException {
		try {
			ps.setString(i, om.writeValueAsString(parameter));
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<String> getNullableResult(ResultSet rs, String columnName) throws SQLException {
		return fromJson(rs.getString(columnName));
	}

	@Override
	public List<String> getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		return fromJson(rs.getString(columnIndex));
	}

	@Override
	public List<String> getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		return fromJson(cs.getString(columnIndex));
	}

	private static List<String> fromJson(String json) throws SQLException {
		// A NULL column becomes a null list rather than a parse error.
		if (null == json) {
			return null;
		}
		try {
			return om.readValue(json, listType);
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}
}
